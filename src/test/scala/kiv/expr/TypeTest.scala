/*
 * Checks building, printing and checking of types, substitution and matching of type variables,
 * and substitution that reaches variables, procedure parameters and bound variables. assertSame
 * shows that a type built twice from equal parts is one shared object, and that a substitution
 * which changes nothing returns its input.
 */
package kiv.expr

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import kiv.prog.{Fpl, MethodType, ProcPdlConstrs, Procdecl, Static}
import kiv.signature.GlobalSig
import kivbasic.util.Typeerror
import Lib._

class TypeTest {
  private val a = Type.mktyov(Symbol("a"))
  private val b = Type.mktyov(Symbol("b"))
  /**
   * A one-argument constructor made directly, so that list(t) can build applied types.
   */
  private val listco = Type.mkrawtyco(Symbol("list"), 1)
  private def list(t: Type) = Type.mktyap(listco, List(t))

  @Test def types_are_built_interned_and_checked(): Unit = {
    assertSame(Type.mkfuntype(List(nat, nat), nat), Type.mkfuntype(List(nat, nat), nat))
    assertSame(list(a), list(a))
    // Function types print with × between arguments, applications with parentheses, and tuples as
    // a comma list.
    assertEquals("(nat × nat → nat)", Type.mkfuntype(List(nat, nat), nat).typestring)
    assertEquals("list('a)", list(a).typestring)
    assertEquals("(nat, 'a)", Type.mktuptype(List(nat, a)).typestring)
    // A function that returns a function has rank 2.
    assertEquals(2, Type.mkfuntype(List(nat), Type.mkfuntype(List(nat), nat)).rank)
    assertEquals(GlobalSig.bool_type, f.typ.todomaintype.typ)
    // Refused shapes: a tuple of one type, a function without argument types, list applied to two
    // types, and list('a) used as a sort.
    assertThrows(classOf[Typeerror], () => Type.mktuptype(List(nat)))
    assertThrows(classOf[Typeerror], () => Type.mkfuntype(Nil, nat))
    assertThrows(classOf[Typeerror], () => Type.mktyap(listco, List(nat, nat)))
    assertThrows(classOf[Typeerror], () => list(a).toSort)
    // Gives the repeated type variable, and None when all variables differ.
    assertEquals(Some(a), Type.distincttypevarsp(List(a, b, a)))
    assertEquals(None, Type.distincttypevarsp(List(a, b)))
    // list is collected once although it occurs twice.
    assertEquals(List(listco), list(list(a)).sorts_of_type)
    // Variables come in order of first occurrence, each once.
    assertEquals(List(a, b), Type.mkfuntype(List(a, list(b)), a).vars_of_type)
  }

  @Test def type_substitution_and_matching(): Unit = {
    val fa = Type.mkfuntype(List(a, list(a)), a)
    assertSame(Type.mkfuntype(List(nat, list(nat)), nat), fa.tysubst(Map(a -> nat)))
    // b does not occur, so the same object comes back.
    assertSame(fa, fa.tysubst(Map(b -> nat)))
    // Matching returns the variables with the types they matched; a, meeting nat and then bool,
    // gives None.
    assertEquals(Some((List(a), List(nat))), fa.typematch(Type.mkfuntype(List(nat, list(nat)), nat)))
    assertEquals(None, fa.typematch(Type.mkfuntype(List(nat, list(GlobalSig.bool_type)), nat)))
    assertEquals(None, list(a).typematch(nat))
    assertEquals(Some(Map(a -> nat)), list(a).mtch_type(list(nat), Map()))
    // mtch_type extends the given map, so an a already bound to bool cannot match nat.
    assertEquals(None, list(a).mtch_type(list(nat), Map(a -> GlobalSig.bool_type)))
  }

  @Test def type_substitution_reaches_variables_procedures_and_declarations(): Unit = {
    val va = Xov(Symbol("v"), a, false)
    assertSame(va, va.typesubst_xov(Map()))
    assertEquals(Xov(Symbol("v"), nat, false), va.typesubst_xov(Map(a -> nat)))
    val pa = ProcPdlConstrs.mkcachedproc(Symbol("pa"), MethodType(List(a), Nil, Nil, GlobalSig.unit_type, Static), true)
    // The substitution reaches the procedure's value parameter type.
    assertEquals(List(nat), pa.typesubst(Map(a -> nat)).proctype.mvalueparams)
    val pd = Procdecl(pa, Fpl(List(va), Nil, Nil), kiv.prog.Skip).tysubst(Map(a -> nat))
    assertEquals(nat, pd.fpl.fvalueparams.head.typ)
    val ex = All(List(va), Exprfuns.mkeq(va, va))
    // The bound v gets the new type too, not just the free occurrences.
    assertEquals("∀ v. v = v", show(ex.typesubst(Map(a -> nat))))
    assertEquals(nat, ex.typesubst(Map(a -> nat)).asInstanceOf[All].vl.head.typ)
  }
}
