// Stand-in for the host runtime (not the product): the OQL and XPath subset the stand-in understands.
package com.dravivo.basis.connectionbus

import java.math.BigDecimal
import java.util.Date

import com.dravivo.basis.objectmanagement.StoredObject
import com.dravivo.languages.{Num, Sym, Text, Tokens, Word}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/** A query on one entity (and its specialisations), with an optional predicate. */
private[dravivo] case class Query(entity: String, predicate: Option[Predicate])

private[dravivo] object Query {
  private val Oql = """(?is)\s*SELECT\s+(?:ID|\*)\s+FROM\s+([A-Za-z_][\w.]*)\s*(?:WHERE\s+(.*?))?\s*""".r
  private val XPath = """(?s)\s*//([A-Za-z_][\w.]*)\s*(?:\[(.*)\])?\s*/id\s*""".r

  def oql(text: String): Query = text match {
    case Oql(entity, predicate) => Query(entity, Option(predicate).map(Predicate.parse))
    case _ => throw new DravivoRuntimeException(s"Unsupported OQL query: $text")
  }

  def xpath(text: String): Query = text match {
    case XPath(entity, predicate) => Query(entity, Option(predicate).map(Predicate.parse))
    case _ => throw new DravivoRuntimeException(s"Unsupported XPath query: $text")
  }
}

/**
 * Predicates: `or`, `and`, `not (…)`, parentheses, and comparisons of a field with a literal
 * (`=`, `!=`, `<`, `>`, `<=`, `>=`, `IN (…)`). A field is an attribute, an association (compared
 * with an id; a reference set matches when it holds the id) or `ID`. Literals are 'strings' (''
 * escapes a quote), numbers, true, false and empty/NULL.
 */
private[dravivo] sealed trait Predicate {
  def holds(obj: StoredObject): Boolean
}

private[dravivo] object Predicate {
  private final case class Or(parts: Seq[Predicate]) extends Predicate {
    def holds(obj: StoredObject): Boolean = parts.exists(_.holds(obj))
  }
  private final case class And(parts: Seq[Predicate]) extends Predicate {
    def holds(obj: StoredObject): Boolean = parts.forall(_.holds(obj))
  }
  private final case class Not(part: Predicate) extends Predicate {
    def holds(obj: StoredObject): Boolean = !part.holds(obj)
  }
  private final case class Compare(field: String, operator: String, literal: Any) extends Predicate {
    def holds(obj: StoredObject): Boolean = (fieldValue(obj, field), operator) match {
      case (ids: Set[Any] @unchecked, "=") => ids.contains(literal)
      case (ids: Set[Any] @unchecked, "!=") => !ids.contains(literal)
      case (value, "=") => value == literal
      case (value, "!=") => value != literal
      case (value, _) => ordered(value, literal).exists(c => operator match {
        case "<" => c < 0
        case ">" => c > 0
        case "<=" => c <= 0
        case _ => c >= 0
      })
    }
  }
  private final case class In(field: String, literals: Seq[Any]) extends Predicate {
    def holds(obj: StoredObject): Boolean = fieldValue(obj, field) match {
      case ids: Set[Any] @unchecked => literals.exists(ids.contains)
      case value => literals.contains(value)
    }
  }

  def parse(text: String): Predicate = {
    val tokens = new Tokens(text)
    val predicate = or(tokens)
    if (!tokens.atEnd) tokens.fail("Unexpected text")
    predicate
  }

  private def or(tokens: Tokens): Predicate = {
    val parts = Vector(and(tokens)) ++ Iterator.continually(tokens.acceptKeyword("or")).takeWhile(identity).map(_ => and(tokens))
    if (parts.size == 1) parts.head else Or(parts)
  }

  private def and(tokens: Tokens): Predicate = {
    val parts = Vector(unary(tokens)) ++ Iterator.continually(tokens.acceptKeyword("and")).takeWhile(identity).map(_ => unary(tokens))
    if (parts.size == 1) parts.head else And(parts)
  }

  private def unary(tokens: Tokens): Predicate =
    if (tokens.acceptKeyword("not")) Not(parenthesised(tokens))
    else if (tokens.isSym("(")) parenthesised(tokens)
    else comparison(tokens)

  private def parenthesised(tokens: Tokens): Predicate = {
    tokens.expectSym("(")
    val predicate = or(tokens)
    tokens.expectSym(")")
    predicate
  }

  private def comparison(tokens: Tokens): Predicate = {
    val field = tokens.next() match {
      case Word(name) => name
      case _ => tokens.fail("Expected a field")
    }
    if (tokens.acceptKeyword("in")) {
      tokens.expectSym("(")
      val literals =
        if (tokens.acceptSym(")")) Vector.empty
        else {
          val values = Vector(literal(tokens)) ++ Iterator.continually(tokens.acceptSym(",")).takeWhile(identity).map(_ => literal(tokens))
          tokens.expectSym(")")
          values
        }
      In(field, literals)
    } else {
      val operator = tokens.next() match {
        case Sym(op @ ("=" | "!=" | "<" | ">" | "<=" | ">=")) => op
        case _ => tokens.fail("Expected a comparison")
      }
      Compare(field, operator, literal(tokens))
    }
  }

  private def literal(tokens: Tokens): Any = tokens.next() match {
    case Text(s) => s
    case Num(n) => new BigDecimal(n).stripTrailingZeros
    case Sym("-") => tokens.next() match {
      case Num(n) => new BigDecimal(n).negate.stripTrailingZeros
      case _ => tokens.fail("Expected a number")
    }
    case Word(w) if w.equalsIgnoreCase("true") => true
    case Word(w) if w.equalsIgnoreCase("false") => false
    case Word(w) if w.equalsIgnoreCase("empty") || w.equalsIgnoreCase("null") => null
    case _ => tokens.fail("Expected a literal")
  }

  /** A member's value in comparable form: numbers, dates and ids as BigDecimal, reference sets as a Set. */
  private def fieldValue(obj: StoredObject, field: String): Any =
    if (field.equalsIgnoreCase("ID")) comparable(obj.id)
    else if (obj.meta.attributes.contains(field) || obj.meta.associations.contains(field)) obj.values.getOrElse(field, null) match {
      case ids: Vector[_] => ids.map(comparable).toSet
      case value => comparable(value)
    }
    else throw new DravivoRuntimeException(s"Entity '${obj.meta.name}' has no member '$field'.")

  private def comparable(value: Any): Any = value match {
    case id: IDravivoIdentifier => BigDecimal.valueOf(id.toLong()).stripTrailingZeros
    case n: java.lang.Long => BigDecimal.valueOf(n).stripTrailingZeros
    case n: java.lang.Integer => BigDecimal.valueOf(n.longValue).stripTrailingZeros
    case d: BigDecimal => d.stripTrailingZeros
    case d: Date => BigDecimal.valueOf(d.getTime)
    case other => other
  }

  private def ordered(value: Any, literal: Any): Option[Int] = (value, literal) match {
    case (a: BigDecimal, b: BigDecimal) => Some(a.compareTo(b))
    case (a: String, b: String) => Some(a.compareTo(b))
    case _ => None
  }
}
