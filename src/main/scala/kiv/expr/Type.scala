package kiv.expr

import kiv.util._
import kiv.printer.Prettyprint
import kiv.signature._
import kiv.parser._
import kiv.latex._     //latex functions for specifications
import kiv.spec._
import kiv.instantiation._
import kiv.proofreuse.MakePolymorphicType
import kivbasic.printer.Location
import kivbasic.util.LazyHashCode
import kivbasic.util.ScalaExtensions._
import kivbasic.util.Primitive._
import kivbasic.util.Typeerror

/* ------------------------- Types ---------------------- */

sealed abstract class Type extends KivType with LatexSpecificationType with VariablesType with MorphismFctType with ApplyMappingType with ApplyMorphismType with AcmatchType with CurrentsigType with TypeSubstType with MakePolymorphicType with LazyHashCode with UnifyType {
  /* The type of an expression is a type. By default this is a sort,
   * but can also be a function type. The tarsort_type of a type is
   * its target sort. The list args of arguments of a type is possibly
   * empty. If non-empty, then the type is a function type mapping the
   * argument types to the target sort. */

  var optnumfun: Option[List[Expr] => Expr] = None


  /**
   * This follows nested function types to the innermost target, so (a -> (b -> c)) gives c.
   */
  def tarsort_type : Type = if(funtypep) typ.tarsort_type else this

  /**
   * This returns the same instance, so it can be chained after construction.
   */
  infix def setNumfun(fun: List[Expr] => Expr): Type = { optnumfun = Some(fun); this }

  /* String representations of a type. The basic variants put
   * function types in parentheses. */

  def pp_type : String =
    if(tyovp) typevarsym.name else
      if(tupletypep)
        ("(" + Type.pp_typelist(typeargs) + ")")
      else if(funtypep)
        (Type.pp_basictypelist(typelist) + " -> " + typ.pp_type)
      else if (typeargs eq Nil) tyco.sortsym.name
      else tyco.tycosym.name + "[" + Type.pp_typelist(typeargs) + "]"

  /**
   * X strings join arguments with " × " instead of ", ".
   */
  def xpp_type : String =
    if(tyovp) typevarsym.name else
      if(tupletypep)
        ("(" + Type.xpp_typelist(typeargs) + ")")
      else if(funtypep)
        (Type.xpp_basictypelist(typelist) + " -> " + typ.xpp_type)
      else if (typeargs eq Nil) tyco.sortsym.name
      else tyco.tycosym.name + "[" + Type.xpp_typelist(typeargs) + "]"

  /**
   * The basic variants wrap function types in parentheses, so they can stand as arguments in a
   * function type.
   */
  def pp_basictype : String =
    if(tyovp) typevarsym.name else if(tupletypep) ("(" + Type.pp_typelist(typeargs) + ")")
    else if(funtypep) ("(" + Type.pp_basictypelist(typelist) + " \u2192 " + typ.pp_type + ")")
    else if(typeargs eq Nil) tyco.sortsym.name
    else tyco.tycosym.name + "[" + Type.pp_typelist(typeargs) + "]"

  def xpp_basictype : String =
    if(tyovp) typevarsym.name else if(tupletypep) ("(" + Type.xpp_typelist(typeargs) + ")")
    else if(funtypep) ("(" + Type.xpp_basictypelist(typelist) + " \u2192 " + typ.xpp_type + ")")
    else if(typeargs eq Nil) tyco.sortsym.name
    else tyco.tycosym.name + "[" + Type.xpp_typelist(typeargs) + "]"

  /**
   * Only a type application whose constructor has arity 0 counts as a sort.
   */
  def toSort = if (tyapp && tyco.tycoarity == 0) tyco else
    throw Typeerror(List("type " + Prettyprint.xpp(this) + " is no sort."))

  def pptyid : String
  def ppty0 : String
  def ppty : String

  override def toString : String = "Type(" + this.ppty0 + ")"

  def tyapp : Boolean = false
  def tyovp : Boolean = false

  def sortp : Boolean = false
  def polysortp : Boolean = false

  def polysortvars : List[TyOv] = throw Typeerror(List(this.simpleClassName + ".polysortvars undefined"))

  def funtypep : Boolean = false

  /* Tests for types
   */

  def tupletypep : Boolean = false

  def typelist : List[Type] = throw Typeerror(List(this.simpleClassName + ".typelist undefined"))

  /* Access of type arguments
   */

  def typeargs : List[Type] = throw Typeerror(List(this.simpleClassName + ".typeargs undefined"))

  /* Access to function types.
   *    ty1 x ... x tyn -> ty    --    typlist = [ty1,...,tyn] and typ = ty.
   */

  def typ : Type = throw Typeerror(List(this.simpleClassName + ".typ undefined"))

  def tyco : TyCo = throw Typeerror(List(this.simpleClassName + ".tyco undefined"))

  def typevarsym : Symbol = throw Typeerror(List(this.simpleClassName + ".typevarsym undefined"))

  def typevars : List[TyOv]

  /* The sorts and the type variables of a type, without duplicates. */

  def sorts_of_type : List[TyCo] = this match {
    case TyAp(tyco, tyargs) => {
      // Argument sorts are collected first. A predefined constructor is left out, and any other is
      // put in front and removed from the argument sorts, so it appears once.
      val argsos = detunionmap_eq(_.sorts_of_type, tyargs)
      if (tyco.predeftycop) argsos else
        tyco :: remove(tyco, argsos)
    }
    case TyOv(_) => Nil
  }
  /**
   * This is computed once per instance and then kept, since the value is lazy.
   */
  lazy val vars_of_type : List[TyOv] = this match {
    case TyAp(tyco, typeargs) => detunionmap_eq(_.vars_of_type, typeargs)
    case tyov @ TyOv(_) => List(tyov)
  }

  /**
   * The argument lists are kept and only the final target is replaced by bool. For example, nat ×
   * nat → nat becomes nat × nat → bool, and a plain sort becomes bool.
   */
  def todomaintype : Type = if (funtypep)
    Type.mkfuntype(typelist, typ.todomaintype) else GlobalSig.bool_type

  def typetopretype : PreType

  def typetopresystype(tyovmap : Map[TyOv, PreSysTyOv]) : PreType

  /* rank counts the nested function types, argno the arguments over all of them. */

  def rank : Int = if (funtypep) 1 + typ.rank else 0

  /**
   * For (a, b) -> (c -> d), rank is 2 and argno is 3.
   */
  def argno : Int = if(sortp) 0 else typelist.length + typ.argno

}

object Type {

  /* Check for a list of types whether all of them are either non-type
   * variables or distinct type variables. Return a type that occurs
   * multiply in the list or, alternatively, isn't a type variable. */

  def distincttypevarsp (tyli : List[Type]) : Option[Type] = {
    val tyset = new scala.collection.mutable.HashSet[TyOv]
    // A mutable set records the type variables seen so far, and add returns false on a repeat. So
    // find stops at the first non-variable or the second occurrence of a variable. An empty list
    // or distinct variables give None.
    tyli.find(_ match { case tyov : TyOv => ! tyset.add(tyov) case _ => true })
  }

  /* Construct string representations from a list of types by
   * pretty-printing each of them and joining them with commas. For
   * X strings, " \u00d7 " is used instead.
   */

  def pp_typelist(tyli : List[Type]) =
    // The list must be non-empty, because head fails on Nil.
    tyli.tail.foldLeft(tyli.head.pp_type)((res, ty) => res + ", " + ty.pp_type)

  def pp_basictypelist(tyli : List[Type])  =
    tyli.tail.foldLeft(tyli.head.pp_basictype)((res, ty) => res + ", " + ty.pp_basictype)

  def xpp_typelist(tyli : List[Type]) =
    tyli.tail.foldLeft(tyli.head.xpp_type)((res, ty) => res + " \u00d7 " + ty.xpp_type)

  def xpp_basictypelist(tyli : List[Type]) =
    tyli.tail.foldLeft(tyli.head.xpp_basictype)((res, ty) => res + " \u00d7 " + ty.xpp_basictype)

  /* Look up the sort with this symbol in the current signature. */

  def mksort(sym : Symbol) : TyCo = {
    // The built-in function and tuple constructor symbols are rejected before any signature
    // lookup.
    if (sym eq GlobalSig.funtycosym)
      throw Typeerror ("Cannot use built-in type constructor for functions as a sort")
    if (sym eq GlobalSig.tuptycosym)
      throw Typeerror ("Cannot use built-in type constructor for tuples as a sort")
    val rawsort = TyCo(sym, 0)
    val entries = GlobalSig.current_sig_entries(sym)
    // The signature's own entry is returned rather than rawsort.
    val soentry = entries.find(_ === rawsort)
    if(soentry.isDefined) soentry.get.asInstanceOf[TyCo]
    else throw Typeerror("TyCo " + Prettyprint.pp(sym) + " not declared in the signature")
  }

  /* mktyco returns the TyCo with the same name and arity from the
   * current signature; it is an error if there is none.
   */

  def mktyco(sym : Symbol, arity : Int) : TyCo = {
    val tycoentries = GlobalSig.current_sig_entries(sym).filterType[TyCo]
    val opttyco = tycoentries.find(x =>
      (x.tycosym eq sym) && x.tycoarity == arity)
    if (opttyco.isEmpty)
      throw Typeerror (List("TyCo " + Prettyprint.pp(sym) + " with arity " + arity + " not declared in the signature"))
    opttyco.get
  }

  /* mkrawtyco makes a rawtyco without checking for name clashes. This
   * should only be done after all checks have been performed, such as
   * in the prover rules. All other algos should use mktyco above.
   */

  def mkrawtyco(tycosym : Symbol, tycoarity : Int) : TyCo =
    // This only adds the constructor to the cache, with no signature check.
    GlobalSig.add_cached_entry(TyCo(tycosym, tycoarity))

  /* mkfuntype makes a function type with fixed arity */

  def mkfuntype(typelist : List[Type], typ : Type) : Type = {
    if (typelist.isEmpty)
      throw Typeerror (List("empty argument list in mkfuntype"))
    // The target type goes last in the argument list of FunTyCo. For example, mkfuntype([nat,
    // nat], bool) gives TyAp(FunTyCo, [nat, nat, bool]).
    GlobalSig.real_funtype(TyAp(GlobalSig.FunTyCo, typelist ::: List(typ)))
  }

  /* Make a type application. Function types are treated separately.
   */

  def mktyap(tyco : TyCo, typelist : List[Type], location : Option[Location] = None) : Type =
    // FunTyCo is not checked against tycoarity: any list of argument types and the target is accepted.
    if (tyco eq GlobalSig.FunTyCo) {
      if (typelist.length < 2)
        throw Typeerror (List("Functions without arguments not supported"), location)
      else GlobalSig.real_funtype(TyAp(tyco, typelist))
    } else {
      // Other constructors must get exactly tycoarity arguments, and the result goes through the
      // type cache.
      if (typelist.length != tyco.tycoarity)
        throw Typeerror (List("Type arguments " + Prettyprint.xpp(typelist) +
          " are not the right number for type constructor " +
          tyco.tycosym), location)
      else GlobalSig.cached_type(TyAp(tyco, typelist))
    }

  /* Make a tuple type from the tuple type constructor of the right
   * arity. A single type is returned as it is.
   */

  def mktupty(typelist : List[Type]) : Type =
    typelist match {
      case Nil => throw Typeerror (List("Empty tupletype not supported"))
      // A single type is returned unchanged, whereas mktuptype rejects one-element lists.
      case List(ty) => ty
      case tyli => mktyap(GlobalSig.mktuptyco(tyli.length), tyli)
    }

  def mktuptype(typelist : List[Type], location : Option[Location] = None) =
    typelist.length match {
      case 0 => throw Typeerror (List("Empty tuple not supported"), location)
      case 1 => throw Typeerror (List("One-element tuple not supported"), location)
      case n => mktyap(GlobalSig.mktuptyco(n), typelist)
    }

  /* Make a type variable. No checks that such a type variable
   * exists. This is done somewhere else.
   */

  def mktyov(tyovsym : Symbol) : TyOv = GlobalSig.real_tyov(TyOv(tyovsym))

}

/* Type variables and type applications; both are interned through GlobalSig, so equal types are eq. */

case class TyOv private (sym : Symbol) extends Type {
  override def tyovp = true
  override def sortp = true
  override def typevarsym = sym
  def typevars = List(this)
  def pptyid = typestring
  def ppty0 = xpp_type
  def ppty = pp_type
  def typetopretype : PreType = PreTyOv(kivbasic.printer.SymbolAndLocation(sym, kivbasic.printer.ZeroLocation))
  def typetopresystype(tyovmap : Map[TyOv, PreSysTyOv]) : PreType = tyovmap.getOrElse(this, typetopretype)
}

object TyOv {
  def apply(sym : Symbol) : TyOv = GlobalSig.add_cached_entry(new TyOv(sym))
}

case class TyAp private (override val tyco : TyCo, override val typeargs : List[Type]) extends Type {
  override def tyapp = true
  override def funtypep = tyco eq GlobalSig.FunTyCo
  override def tupletypep = tyco.tycosym eq GlobalSig.tuptycosym
  override def sortp = !funtypep
  override def polysortp = !tyco.predeftycop
  override def polysortvars = typeargs.collect { case v : TyOv => v }
  override def typelist = if (funtypep) typeargs.init else super.typelist
  override def typ = if (funtypep) typeargs.last else super.typ
  def typevars = vars_of_type
  def pptyid = typestring
  def ppty0 = xpp_type
  def ppty = pp_type
  def typetopretype : PreType = topre(_.typetopretype)
  def typetopresystype(tyovmap : Map[TyOv, PreSysTyOv]) : PreType = topre(_.typetopresystype(tyovmap))
  private def topre(f : Type => PreType) : PreType =
    PreTyAp(PreTyCo(kivbasic.printer.SymbolAndLocation(tyco.tycosym, kivbasic.printer.ZeroLocation), tyco.tycoarity), typeargs.map(f))
}

object TyAp {
  def apply(tyco : TyCo, typeargs : List[Type]) : TyAp = GlobalSig.add_cached_entry(new TyAp(tyco, typeargs))
}
