/*
 * Starts the KIV system from a command-line entry point. It marks the calling thread as the main
 * thread, turns on expert mode and initialises the global properties with that setting, then
 * launches a KIVSystem on its own thread and passes it the current thread. It then runs a fixed
 * series of directory changes, starts the dcosi front end on the main thread and exits the JVM
 * once that call returns.
 */
import kiv.kivstate.{StartKIV}
import jkiv.{KIVSystem, GlobalProperties}
import kiv.util.GlobalOptions
import kivbasic.util.KIVDynamicVariable

/**
 * setMainThread runs first, so the main thread is registered before any other KIV code runs;
 * expert is assigned before initStatic because initStatic receives its current value.
 */
object MyMain { def main(args: Array[String]): Unit = { KIVDynamicVariable.setMainThread()
; GlobalOptions.expert = true ; GlobalProperties.initStatic(GlobalOptions.expert) ; new Thread(new KIVSystem(Thread.currentThread())).start()

// The cd calls run one after another, and each passes its path unchanged; the directory left by
// the last call is the one in effect when startdcosi runs.
kiv.fileio.file.cd("?/tl/CASE-STUDIES/DMSQ")
kiv.fileio.file.cd("?/flashix-simple/WearLeveling")
kiv.fileio.file.cd("?/codegen-flashix/aubifs")
kiv.fileio.file.cd("?/refinement/IO-Automata")
kiv.fileio.file.cd("?/lib/polyseparation")
kiv.fileio.file.cd("?/tl/CASE-STUDIES/MIRROR")
kiv.fileio.file.cd("?/refinement/statemodules")
kiv.fileio.file.cd("?/lib/polyseparation")
kiv.fileio.file.cd("?/VeriCode/VeriCodeLive")
kiv.fileio.file.cd("?/VeriCode/VeriCodeLiveSharing")
kiv.fileio.file.cd("?/codegen-statemodules/list-modules")
kiv.fileio.file.cd("?/fm-elite/Exercise8-solution")
kiv.fileio.file.cd("?/tl/CASE-STUDIES/DetectableQueue")
kiv.fileio.file.cd("?/codegen-flashix/ubi")
kiv.fileio.file.cd("?/codegen-examples/polystealtest")
kiv.fileio.file.cd("?/lib/basic")
kiv.fileio.file.cd("?/fmse/Vorlesung-return")
kiv.fileio.file.cd("?/btree/codegen-bintree")
kiv.fileio.file.cd("?/lib/polyseparation")
kiv.fileio.file.cd("?/fmse/exercises/exercise04")
kiv.fileio.file.cd("?/fmse/solutions/exercise04-solution")
kiv.fileio.file.cd("?/codegen-statemodules/list-modules")
kiv.fileio.file.cd("?/test/leadingstm-test")
kiv.fileio.file.cd("?/fmse/solutions/exercise11-solution")
kiv.fileio.file.cd("?/codegen-examples/polystealtest")
kiv.fileio.file.cd("?/lib/polyseparation")
kiv.fileio.file.cd("?/test/praktikum/Exercise8-poly-solution")
kiv.fileio.file.cd("?/btree/bintree")
kiv.fileio.file.cd("?/codegen-benchmarks/timsort3")
kiv.fileio.file.cd("?/lib/polybasic")
kiv.fileio.file.cd("?/verifythis2019/Challenge3")
kiv.fileio.file.cd("?/codegen-benchmarks/timsort3")
kiv.fileio.file.cd("?/codegen-statemodules/list-modules")
kiv.fileio.file.cd("?/VeriCode/VeriCodeLive")
kiv.fileio.file.cd("?/btree/codegen-btree")
kiv.fileio.file.cd("?/btree/btree")
kiv.fileio.file.cd("?/btree/codegen-bintree")
kiv.fileio.file.cd("?/tl/CASE-STUDIES/DetectableQueue")
kiv.fileio.file.cd("?/codegen-rbtree/poly-rbtree")
kiv.fileio.file.cd("?/lib/polybasic")
kiv.fileio.file.cd("?/refinement/statemodules")
kiv.fileio.file.cd("?/codegen-examples/polystealtest")
kiv.fileio.file.cd("/home/kiv/lehre/ws2627/abgaben/blatt3/Exercise3")
kiv.fileio.file.cd("?/lib/polybasic")
kiv.fileio.file.cd("?/codegen-flashix/btree")
kiv.fileio.file.cd("?/codegen-flashix/ebm-vol")
kiv.fileio.file.cd("?/codegen-flashix/btree2")
kiv.fileio.file.cd("/home/kiv/lehre/ws2627/abgaben/blatt4/Exercise4")
kiv.fileio.file.cd("?/lib/polyownership")
kiv.fileio.file.cd("?/VeriCode/VeriCodeLive")
kiv.fileio.file.cd("?/graphs/GraphAlgorithms")
kiv.fileio.file.cd("?/codegen-flashix/btree2")
kiv.fileio.file.cd("?/btree/btree")
kiv.fileio.file.cd("?/codegen-statemodules/list-modules")

StartKIV.startdcosi()
// System.exit ends the whole JVM, including the KIVSystem thread started above, which would
// otherwise keep the process alive after startdcosi returns.
System.exit(0) }}
