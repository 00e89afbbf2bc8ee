/*
 * Builds query filters as an immutable tree whose toString renders the filter text: values print
 * as literals, comparisons and In print as field, operator and values, and And/Or join their
 * operands, parenthesizing a nested predicate of the other kind.
 */
package com.dravivo.workflows.external

object RepositoryExpression {
  sealed trait QueryExpression

  sealed trait Value[A] extends QueryExpression {
    def value: A
    override def toString: String = value.toString
  }

  case class StringValue(value: String) extends Value[String] {
    /**
     * Strings render inside single quotes, with single quotes doubled so the literal stays closed,
     * e.g. O'Brien prints as 'O''Brien', while Primitive prints its value unquoted.
     */
    override def toString: String = "'" + value.replace("'", "''") + "'"
  }

  case class Primitive[A](value: A) extends Value[A]

  sealed trait QueryPredicate extends QueryExpression {
    /**
     * Flattens only the receiver: a or b or c yields Or(List(a, b, c)), but an Or passed as the
     * argument stays nested.
     */
    def or(predicate: QueryPredicate): Or = this match {
      case Or(predicates) => Or(predicates :+ predicate)
      case notAnOr => Or(List(notAnOr, predicate))
    }

    /**
     * Same flattening as or, appending to an existing And.
     */
    def and(predicate: QueryPredicate): And = this match {
      case And(predicates) => And(predicates :+ predicate)
      case notAnAnd => And(List(notAnAnd, predicate))
    }
  }

  // Operands can be both subclasses of QueryPredicate and BinaryComparison
  sealed abstract class LogicalPredicate(val operator: String, operands: Seq[QueryPredicate]) extends QueryPredicate {
    /**
     * Same-operator children need no parentheses, so And(List(Or(List(x, y)), z)) renders as (x or
     * y) and z.
     */
    def maybeParenthesize(queryPredicate: QueryPredicate): String = queryPredicate match {
      case logicalPredicate: LogicalPredicate if logicalPredicate.operator != this.operator => s"($queryPredicate)"
      case x => x.toString
    }

    /**
     * Empty operands render as an empty string.
     */
    override def toString: String = operands.map(maybeParenthesize).mkString(s" $operator ")
  }

  case class And(operands: Seq[QueryPredicate]) extends LogicalPredicate("and", operands)
  case class Or(operands: Seq[QueryPredicate]) extends LogicalPredicate("or", operands)
  case class Not(operand: QueryPredicate) extends QueryPredicate {
    override def toString: String = s"NOT ($operand)"
  }

  sealed abstract class BinaryComparison(operator: String, field: String, value: Value[_]) extends QueryPredicate {
    override def toString: String = s"$field $operator $value"
  }

  case class Equals(field: String, value: Value[_]) extends BinaryComparison(operator = "=", field = field, value = value)

  case class In(field: String, value: Seq[Value[_]]) extends QueryPredicate {
    /**
     * The field name is inserted as given, and an empty value list renders as field IN ().
     */
    override def toString: String = s"$field IN (${value.mkString(", ")})"
  }
}
