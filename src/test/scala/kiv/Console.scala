package kiv

import java.nio.file.{Files, Path, Paths}
import scala.jdk.CollectionConverters._

/** Runs the program (MyMain) in its own JVM on a fresh copy of the example project, with typed lines. */
object Console {
  val project = "codegen-statemodules/list-modules"

  def copy_projects(): Path = {
    val root = Files.createTempDirectory("projects")
    val src = Paths.get("projects")
    Files.walk(src).iterator().asScala.filter(_ != src).foreach(p => Files.copy(p, root.resolve(src.relativize(p).toString)))
    root
  }

  def unit_dir(root: Path, unit: String): Path = root.resolve(project).resolve("specs").resolve(unit)

  /** Output (stdout and stderr) and exit status of a session that reads lines. */
  def session(root: Path, lines: String*): (String, Int) = {
    val cp = Option(System.getProperty("surefire.test.class.path")).getOrElse(System.getProperty("java.class.path"))
    val pb = new ProcessBuilder("java", "-Dkiv.projects=" + root, "-cp", cp, "MyMain").redirectErrorStream(true)
    val proc = pb.start()
    val out = proc.getOutputStream
    out.write(lines.map(_ + "\n").mkString.getBytes("UTF-8"))
    out.close()
    val text = new String(proc.getInputStream.readAllBytes(), "UTF-8")
    (text, proc.waitFor())
  }

  def run(lines: String*): String = session(copy_projects(), lines: _*)._1
}
