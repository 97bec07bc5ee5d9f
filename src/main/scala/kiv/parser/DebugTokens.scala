/*
 * Collects the source locations of every classified token in a parsed specification and reports
 * empty, duplicate and overlapping ones on standard error. The pre-parsed spec supplies keywords,
 * sorts, variables, operations, procedures, annotations and names, and the checked spec supplies
 * the declared variables and procedures used to classify them. Comments come from two sources: KIV
 * comment declarations, and the gaps between lexer tokens that are not blank. Each location is
 * paired with a category label, sorted by position and checked against the last kept token.
 */
package kiv.parser

import kiv.expr.Xov
import kiv.prog.Anydeclaration
import kiv.spec._
import kivbasic.util.Primitive.{detunion, detunionmap}
import kivbasic.util.ScalaExtensions._
import kivbasic.printer.{Location, StringAndLocation}
import kivbasic.printer.ZeroLocation
import java.io._

import scala.collection.mutable.ListBuffer

object DebugTokens {
  /**
   * Returns nothing; its only observable effect is the diagnostics printed to standard error.
   */
  def debugTokens(fileContent: String, preSpec: PreSpec, spec: Spec): Unit = {
    val regularProcs = spec.specsignature.proclist
    val irregularProcs = spec match {
      case dataasm: OOSpec =>
        // For an OOSpec, procedures named with the spec name plus an underscore are also
        // registered under the short name, so spec "Q" makes "Q_push" findable as "push".
        val prefix = dataasm.name.name + "_"
        val asmProcs = regularProcs.filter(p => p.procsym.name.startsWith(prefix))
        asmProcs.map(proc => (proc.procsym.name.substring(prefix.length), proc))
      case _ => Nil
    }
    // Short names come after the full names, so toMap lets a short name replace a regular
    // procedure that has the same name.
    val knownProcsR = (regularProcs.map(proc => (proc.procsym.name, proc)):::irregularProcs).toMap
    val knownProcsL = spec match {
      case instspec: InstantiatedSpec5 =>
        val mappedProcs = instspec.mapping.symmaplist.filterType[Procmap].map(_.proc)
        mappedProcs.map(proc => (proc.procsym.name, proc)).toMap
      case _ => Map.empty
    }
        
    /* Differentiate variables and schemeXovs by checking whether prefix is declared */
    val allPreExprs = preSpec match {
      case complex: PreComplexSpec => complex.toplevelExprs:::complex.preGenDataSpec.toplevelExprs
      case _ => preSpec.toplevelExprs
    }
    val allPreXov = allPreExprs.flatMap(_.getAllPreAnyXov)
    val (preXov1, polyXov1) = allPreXov.partition(_.isInstanceOf[PreXov])
    val topDeclsVars = detunionmap((decl:Anydeclaration) => decl.declprocdecl.allvars)(spec.top_decls)
    val specVars = detunion(spec.specvars, topDeclsVars)
    val flexibleSpecVars = specVars.filter(_.flexiblep())
    // Each flexible variable gets a lowercase copy with the same type, so lowercase spellings of a
    // flexible variable also count as declared.
    val additionalSpecVars = flexibleSpecVars.map(fxov => Xov(Symbol(fxov.xovsym.name.toLowerCase),fxov.typ,false))
    val knownVariables = detunion(specVars, additionalSpecVars)
    val knownVarPrefixes = knownVariables.map(_.prefixsym)
    val (declaredPolyXov1, undeclaredPolyXov1) =
      polyXov1.partition(xov => {
        val xovPrefixSym = xov.prefixsym
        val lowercaseXovSym = Symbol(xovPrefixSym.name.toLowerCase)
        // A prefix is also matched in lowercase, covering uses written with different case from
        // the declaration.
        knownVarPrefixes.contains(xovPrefixSym) || knownVarPrefixes.contains(lowercaseXovSym)
      })
    val allDeclaredPreXov = preXov1:::declaredPolyXov1
    val allUndeclaredPreXov = undeclaredPolyXov1
    val annotationPrePExprs = allPreExprs ::: preSpec.declarations.map(_.declarationProg)
    val allPreAnnotations = annotationPrePExprs.flatMap(_.getAllPreAnnotations)
    
    val keywordTokens = (preSpec match {
      case preComplexSpec: PreComplexSpec => preComplexSpec.keywordTokens:::preComplexSpec.preGenDataSpec.specKeywords
      case _ => preSpec.keywordTokens
    }).map(_.loc)
    val theoremNameTokens = preSpec.theoremNames.map(_.loc)
    val specNameTokens = (preSpec.specifications.map(_.strloc):::allPreAnnotations.flatMap(_.assertions.specNames)).map(_.loc)
    val sortTokens = (preSpec match {
      case preComplexSpec: PreComplexSpec =>
        detunion(detunion(preComplexSpec.toplevelTypes.flatMap(_.pretycolocs),
                          preComplexSpec.toplevelTypeDefs.map(_.symloc.loc)),
                 preComplexSpec.preGenDataSpec.toplevelTypes.flatMap(_.pretycolocs))
      case _ =>
        detunion(preSpec.toplevelTypes.flatMap(_.pretycolocs),
                 preSpec.toplevelTypeDefs.map(_.symloc.loc))
    }).filter(_ != ZeroLocation)
    val pretyovs = preSpec.toplevelTypes.flatMap(_.pretypevars)
    val typevarTokens = pretyovs.map(_.pretypevarsym.loc)
    val variableTokens = allDeclaredPreXov.map(_.xovloc)
    val undeclaredVariableTokens = allUndeclaredPreXov.map(_.xovloc)
    val metaVariableTokens = allPreExprs.flatMap(_.getAllMetaVars).map(_.nameloc.loc)
    val opTokens = allPreExprs.flatMap(_.getAllPreOp).flatMap(_.locations):::preSpec.toplevelOpdefs.map(_.symloc.loc)
    val stringTokens = preSpec.toplevelStrings.map(_._loc)
    val numeralTokens = preSpec.toplevelNumerals.map(_._loc)
    val progTokens = preSpec.progTokens.map(_.loc)
    val procTokens = preSpec.getAllPreProc(knownProcsL, knownProcsR).map(_.preprocloc)
    
    val lines = fileContent.split("\n")
    // The +1 accounts for the newline removed by split.
    val lineLengths = lines.map(str => str.length + 1) // Count the line breaks
    // Cumulative end offsets, one past each line's newline: for "ab\ncde" the lengths 3 and 4 give
    // 3 and 7, so offset 4 falls on line index 1.
    val lineEndPositions = lineLengths.scanLeft(0)(_ + _).tail // We include a trailing line break
    
    val kivComments = preSpec.kivComments.flatMap(getKivCommentLocation(_, lines, lineEndPositions))
      
    val commentTokens = {
      val specParserSig = spec.specsignature.toCurrentsig.toParsersig(Nil)
      // This parser exists only so the Lexer can be built over the whole file with the spec's
      // signature.
      val parser = new Parse(null, Map.empty, specParserSig)
      val lexer = new Lexer(new StringReader(fileContent), parser)
      
      val userComments = extractCommentTokens(lexer, fileContent, lines, lineEndPositions)
      kivComments:::userComments
    }
    
    val annotationTokens = allPreAnnotations.flatMap(_.assertions.alltokenlocations) :::
    					   preSpec.specassertions.flatMap(_.tokenlocations)
   	val labelTokens = preSpec.labelTokens.map(_.token.loc)
   	
    val nameTokens = {
    	val asmNames = preSpec.asmNames.map(_.loc)
    	val invNames = preSpec match {
    	  case asm : PreDataASMSpec => {
    	    val invNameDefs = 
    	      asm.dataasmtype.namedInvariants.map(_.name.loc)
    	    val invNameRefs =
    	      asm.declsWA.flatMap(_.preASMDecls.map(_.typ)).flatMap(opspectyp =>
    	        opspectyp match {
        	      case PreAuxiliaryOperation(_, invariantNames, _, _) =>
        	        invariantNames.map(_.loc)
        	      case _ => Nil
        	    }
    	      )
    	    invNameDefs:::invNameRefs
    	  }
    	  case asm : PreReducedDataASMSpec => {
    	    val invNameDefs = 
    	      asm.dataasmtype.namedInvariants.map(_.name.loc)
    	    val invNameRefs =
    	      asm.contracts.flatMap(contractSpec =>
    	        contractSpec match {
    	          case PreAuxiliaryContractRestatement(_,_,invariantNames,_,_,_,_,_) => { 
    	            invariantNames.map(_.loc)
    	          }
    	          case _ => Nil
    	        }
    	      )
    	    invNameDefs:::invNameRefs
    	  }
    	  case _ => Nil
    	}
      asmNames:::invNames
    }
    
    val tokenTypes = List((keywordTokens, "KEYWORD"), (theoremNameTokens, "THEOREM"),
                          (specNameTokens, "SPECIFICATION"), (sortTokens, "SORT"),
                          (typevarTokens, "TYPEVAR"),
                          (variableTokens, "VARIABLE"), (undeclaredVariableTokens, "UNDECLARED_VARIABLE"),
                          (metaVariableTokens, "META_VARIABLE"),(opTokens, "OP"),
                          (stringTokens, "STRING"),
                          (numeralTokens, "NUMERAL"), (progTokens, "PROGRAM"),
                          (procTokens, "PROCEDURE"), (commentTokens, "COMMENT"),
                          (annotationTokens, "ANNOTATION"), (labelTokens, "LABEL"),
                          (nameTokens, "NAME"))
    
    // Zero-length locations are reported and skipped rather than passed on to the overlap check.
    val tokenList = tokenTypes.flatMap(tokens => tokens._1.flatMap(
        		                     		(token:Location) => if (token.length != 0) Some(token, tokens._2)
        		                              else {
        		                                System.err.println("Found empty token of type " + tokens._2)
        		                                None
        		                                } )
    		                        )

   	// sortBy is stable, so tokens at the same position keep the order of tokenTypes, and the
   	// earlier category is the one kept.
   	var sortedTokens = tokenList.sortBy(positionedToken => (positionedToken._1.line, positionedToken._1.column))
   	
    /* Keep only tokens that lie behind the last kept token; report the others */
    val sortedTokens1 = ListBuffer[(Location, String)]()
    if (sortedTokens.nonEmpty) {
      var lastToken = sortedTokens.head
      sortedTokens1 += lastToken
      sortedTokens = sortedTokens.tail
      
      while(sortedTokens.nonEmpty) {
        val nextToken = sortedTokens.head
      	sortedTokens = sortedTokens.tail
        // Each token is compared with the last kept token, not with the one just before it, so a
        // long token can knock out several later ones.
        if (lessloc(lastToken._1, nextToken._1)) {
    	    sortedTokens1 += nextToken
          lastToken = nextToken
        }
    	  else {
    	    // The input is sorted, so a token that fails lessloc is on the same line; equal column
    	    // and length therefore mean an exact duplicate, which also gets the overlap message.
    	    if (nextToken._1.column == lastToken._1.column && nextToken._1.length == lastToken._1.length) {
    	      System.err.println("Removing duplicate token of types (" + nextToken._2 + ", " + lastToken._2 + ") in line " + nextToken._1.line + ", column " + nextToken._1.column + ", length " + nextToken._1.length)
    	    }
    	    System.err.println("Removing overlapping tokens of types (" + nextToken._2 + ", " + lastToken._2 + ") in line " +
                             nextToken._1.line + ":\n, column " + lastToken._1.column + ", length " + lastToken._1.length +
                             "and column " + nextToken._1.column + ", length " + nextToken._1.length )
    	  }
      }
    }
  }

  private def lessloc(thisloc:Location, other:Location) : Boolean = {
  	// True only if thisloc is on an earlier line or ends at or before other starts: column 3,
  	// length 4 ends at 7, so a token at column 7 passes and one at column 6 does not.
  	thisloc.line < other.line || (thisloc.line == other.line &&
                  				  thisloc.column + thisloc.length <= other.column)
  }

  private def getKivCommentLocation(kivComment:StringAndLocation, lines:Array[String], lineEndPositions:Array[Int]) : List[Location] = {
    // Rebuilds the comment's source form so its length, and any line breaks, can be measured from
    // the stored start offset.
    val realCommentStr = "comment:" + kivComment.str + ";"
    multiLineCommentConvert(realCommentStr, kivComment.loc.position, lines, lineEndPositions)
  }

  private def extractCommentTokens(lexer:Lexer, fileContent:String, lines:Array[String], lineEndPositions:Array[Int]) : List[Location] = {
	  // Any non-blank text between the end of one lexer token and the start of the next is taken
	  // as comment text.
	  var token : Terminal = null
	  var currentPos = 0
	  val comments = ListBuffer[Location]()
	  
	  do {
		  token = lexer.nextToken().asInstanceOf[Terminal]
		  val potentialComment = fileContent.substring(currentPos, token.getPosition())
		  if (!potentialComment.isBlank) {
		    comments ++= multiLineCommentConvert(potentialComment, currentPos, lines, lineEndPositions)
		  }
		  // currentPos marks the end of the token just read, where the next gap begins.
		  currentPos = token.getPosition + token.getLength
	  } while (token.getId() != Terminals.EOF)
	  
	  // Text after the last token is checked separately so a trailing comment is not lost.
	  val potentialFinalComment = fileContent.substring(currentPos)
    if (!potentialFinalComment.isBlank) {
	    comments ++= multiLineCommentConvert(potentialFinalComment, currentPos, lines, lineEndPositions)
	  }
	  
	  comments.toList
  }
    
  /** Checks whether a potential multi-line comment (only whitespaces preceded the comment delimiter)
   *  is a multi-line comment or a single-line comment followed by whitespaces.
   *  Returns the list of tokens for the (single or multiple) comments. */
  private def multiLineCommentConvert(potentialComment:String, potentialStartPos:Int, lines:Array[String], lineEndPositions:Array[Int]): List[Location] = {
    val commentLocations = ListBuffer[Location]()
    
    val leadingWhitespaces = potentialComment.length - potentialComment.stripLeading().length
    val absoluteStartPos = potentialStartPos + leadingWhitespaces
    // startLine is the first line whose end offset lies past the start offset; -1 means the offset
    // is beyond the last line.
    val startLine = lineEndPositions.indexWhere(absoluteStartPos < _)
    if (startLine == -1) {
    	System.err.println("multLineCommentConvert: Illegal potential comment '" + potentialComment + "'")
    	return Nil
    }
    val lineStartPos =
      if (startLine == 0) { absoluteStartPos }
      else { absoluteStartPos - lineEndPositions(startLine-1) }
    // If the trimmed text runs past the end of its start line, it spans lines: in "x // a" a
    // comment at column 2 of length 4 ends exactly at 6 and stays single, while "// a\n  // b"
    // trims to 11 characters and is split.
    if (lineStartPos + potentialComment.trim.length > lines(startLine).length) {
      /* Multi-line comment */
      val comLines = potentialComment.trim.split("\\r?\\n")
      if (!comLines.head.isBlank)
        commentLocations += Location(startLine, lineStartPos, 0, comLines(0).trim.length)
      
      for (cl <- 1 until comLines.length) {
        if (!comLines(cl).isBlank) {
          // Later lines start at the column of their own leading whitespace, so "  // b" yields
          // column 2 and length 4; blank lines add nothing.
          commentLocations += Location(startLine + cl, comLines(cl).length - comLines(cl).stripLeading.length, 0, comLines(cl).trim.length )
        }
      }
      
    } else commentLocations += Location(startLine, lineStartPos, 0, potentialComment.trim.length)
    
    commentLocations.toList
  }
}
