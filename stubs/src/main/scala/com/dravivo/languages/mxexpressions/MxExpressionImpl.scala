// Stand-in for the host runtime (not the product): a parsed expression and its evaluation.
package com.dravivo.languages.mxexpressions

import java.math.BigDecimal

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.{MetaModel, MetaObject}
import com.dravivo.basis.value._
import com.dravivo.languages.{Num, Sym, Text, Tokens, Variable, Word}
import com.dravivo.modelstorage.AttributeType
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

class MxExpressionImpl private[dravivo] (source: String, root: Expression) {
  /** Evaluates against variables named without `$`; paths over objects need the context. */
  def evaluate(context: Option[Context], variables: Map[String, DravivoValue]): DravivoValue =
    root.evaluate(new Evaluation(context, variables.get))

  private[dravivo] def referencedVariables: Set[String] = root.variables

  override def toString: String = source
}

/** Where an evaluation gets its variables and objects. */
private[dravivo] class Evaluation(context: Option[Context], variables: String => Option[DravivoValue]) {
  def variable(name: String): DravivoValue =
    variables(name).getOrElse(throw new DravivoRuntimeException(s"Unknown variable '$$$name'."))

  def retrieve(id: IDravivoIdentifier): IDravivoObject = {
    val ctx = context.getOrElse(throw new DravivoRuntimeException("Reading an object in an expression needs a context."))
    Option(ctx.core.retrieveId(ctx, id)).getOrElse(throw new DravivoRuntimeException(s"Object $id not found."))
  }
}

private[dravivo] sealed trait Expression {
  def evaluate(evaluation: Evaluation): DravivoValue
  def variables: Set[String] = Set.empty
}

private[dravivo] object Expression {
  final case class Literal(value: DravivoValue) extends Expression {
    def evaluate(evaluation: Evaluation): DravivoValue = value
  }

  /** `$Name`, `$Name/Attribute`, `$Name/Module.Association/Attribute`. */
  final case class Path(name: String, steps: Seq[String]) extends Expression {
    def evaluate(evaluation: Evaluation): DravivoValue =
      steps.foldLeft(evaluation.variable(name)) { (value, member) =>
        value match {
          case EmptyValue => EmptyValue
          case ObjectValue(obj) => memberValue(obj, member)
          case IdentifierValue(id) => memberValue(evaluation.retrieve(id), member)
          case other => throw new DravivoRuntimeException(s"Cannot read '$member' of $other.")
        }
      }
    override def variables: Set[String] = Set(name)
  }

  final case class Comparison(operator: String, left: Expression, right: Expression) extends Expression {
    def evaluate(evaluation: Evaluation): DravivoValue = {
      val (l, r) = (left.evaluate(evaluation), right.evaluate(evaluation))
      BooleanValue(operator match {
        case "=" => same(l, r)
        case "!=" => !same(l, r)
        case _ =>
          val c = compare(l, r)
          operator match {
            case "<" => c < 0
            case ">" => c > 0
            case "<=" => c <= 0
            case _ => c >= 0
          }
      })
    }
    override def variables: Set[String] = left.variables ++ right.variables
  }

  final case class Logical(and: Boolean, parts: Seq[Expression]) extends Expression {
    def evaluate(evaluation: Evaluation): DravivoValue =
      BooleanValue(if (and) parts.forall(truth(_, evaluation)) else parts.exists(truth(_, evaluation)))
    override def variables: Set[String] = parts.flatMap(_.variables).toSet
  }

  final case class Not(part: Expression) extends Expression {
    def evaluate(evaluation: Evaluation): DravivoValue = BooleanValue(!truth(part, evaluation))
    override def variables: Set[String] = part.variables
  }

  private def truth(expression: Expression, evaluation: Evaluation): Boolean = expression.evaluate(evaluation) match {
    case BooleanValue(b) => b
    case other => throw new DravivoRuntimeException(s"Expected a Boolean, got $other.")
  }

  /** The value of a member as the expression language sees it: enumerations as their value, references as ids. */
  def memberValue(obj: IDravivoObject, member: String): DravivoValue = {
    val meta = obj.getMetaObject.asInstanceOf[MetaObject]
    (obj.getValue[AnyRef](null, member), meta.attributes.get(member).map(_.attributeType)) match {
      case (null, _) => EmptyValue
      case (identifier: String, Some(AttributeType.EnumerationType(enumeration))) =>
        EnumerationValue(meta.model.enumeration(enumeration).value(identifier))
      case (value, _) => DravivoValue(value)
    }
  }

  private def same(l: DravivoValue, r: DravivoValue): Boolean = (l, r) match {
    case (EmptyValue, EmptyValue) => true
    case (EmptyValue, _) | (_, EmptyValue) => false
    case (EnumerationValue(a), EnumerationValue(b)) => a.getEnumeration.getName == b.getEnumeration.getName && a.getIdentifier == b.getIdentifier
    case (EnumerationValue(a), StringValue(s)) => a.getIdentifier == s
    case (StringValue(s), EnumerationValue(a)) => a.getIdentifier == s
    case _ => (id(l), id(r)) match {
      case (Some(a), Some(b)) => a == b
      case _ => (number(l), number(r)) match {
        case (Some(a), Some(b)) => a.compareTo(b) == 0
        case _ => l.get == r.get
      }
    }
  }

  private def compare(l: DravivoValue, r: DravivoValue): Int = (l, r) match {
    case (StringValue(a), StringValue(b)) => a.compareTo(b)
    case (DateTimeValue(a), DateTimeValue(b)) => a.compareTo(b)
    case _ => (number(l), number(r)) match {
      case (Some(a), Some(b)) => a.compareTo(b)
      case _ => throw new DravivoRuntimeException(s"Cannot compare $l with $r.")
    }
  }

  private def id(value: DravivoValue): Option[IDravivoIdentifier] = value match {
    case IdentifierValue(i) => Some(i)
    case ObjectValue(o) => Some(o.getId)
    case _ => None
  }

  private def number(value: DravivoValue): Option[BigDecimal] = value match {
    case IntegerValue(n) => Some(BigDecimal.valueOf(n))
    case DecimalValue(d) => Some(d)
    case _ => None
  }

  /**
   * The subset: `$Var`, `$Var/Attr` (also over associations), 'string' ('' escapes a quote),
   * numbers, true, false, empty, enumeration values `Module.Enum.Value`, `=` `!=` `<` `>` `<=` `>=`,
   * `and`, `or`, `not(…)` and parentheses.
   */
  def parse(source: String, model: MetaModel): Expression = {
    val tokens = new Tokens(source)
    val expression = new Parser(tokens, model).or()
    if (!tokens.atEnd) tokens.fail("Unexpected text")
    expression
  }

  private class Parser(tokens: Tokens, model: MetaModel) {
    def or(): Expression = {
      val parts = Vector(and()) ++ Iterator.continually(tokens.acceptKeyword("or")).takeWhile(identity).map(_ => and())
      if (parts.size == 1) parts.head else Logical(and = false, parts)
    }

    private def and(): Expression = {
      val parts = Vector(comparison()) ++ Iterator.continually(tokens.acceptKeyword("and")).takeWhile(identity).map(_ => comparison())
      if (parts.size == 1) parts.head else Logical(and = true, parts)
    }

    private def comparison(): Expression = {
      val left = unary()
      tokens.peek match {
        case Some(Sym(op @ ("=" | "!=" | "<" | ">" | "<=" | ">="))) =>
          tokens.next()
          Comparison(op, left, unary())
        case _ => left
      }
    }

    private def unary(): Expression =
      if (tokens.isKeyword("not")) {
        tokens.next()
        tokens.expectSym("(")
        val part = or()
        tokens.expectSym(")")
        Not(part)
      } else primary()

    private def primary(): Expression = tokens.next() match {
      case Sym("(") =>
        val inner = or()
        tokens.expectSym(")")
        inner
      case Text(s) => Literal(StringValue(s))
      case Num(n) => Literal(numberLiteral(n))
      case Sym("-") => tokens.next() match {
        case Num(n) => Literal(numberLiteral("-" + n))
        case _ => tokens.fail("Expected a number")
      }
      case Variable(name) =>
        val steps = Vector.newBuilder[String]
        while (tokens.acceptSym("/")) tokens.next() match {
          case Word(member) => steps += member
          case _ => tokens.fail("Expected a member name")
        }
        Path(name, steps.result())
      case Word(w) if w.equalsIgnoreCase("true") => Literal(BooleanValue(true))
      case Word(w) if w.equalsIgnoreCase("false") => Literal(BooleanValue(false))
      case Word(w) if w.equalsIgnoreCase("empty") => Literal(EmptyValue)
      case Word(w) if w.count(_ == '.') >= 2 =>
        val (enumeration, value) = (w.substring(0, w.lastIndexOf('.')), w.substring(w.lastIndexOf('.') + 1))
        Literal(EnumerationValue(model.enumeration(enumeration).value(value)))
      case _ => tokens.fail("Expected a value")
    }

    private def numberLiteral(text: String): DravivoValue =
      if (text.contains('.')) DecimalValue(new BigDecimal(text)) else IntegerValue(text.toLong)
  }
}
