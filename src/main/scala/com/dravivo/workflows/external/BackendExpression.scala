/*
 * Models a small query language as an expression tree whose toString renders query text. Values
 * quote themselves, Equals renders field, operator and value, and And/Or join their operands.
 * Chained and/or calls flatten into one group, and nested groups of the other operator get
 * parentheses.
 */
package com.dravivo.workflows.external

object BackendExpression {

  sealed trait QueryExpression

  sealed trait Value[A] extends QueryExpression {
    def value: A

    override def toString = this.value.toString
  }

  case class StringValue(override val value: String) extends Value[String] {
    /**
     * Doubles embedded single quotes, so O'Brien renders as 'O''Brien'.
     */
    override def toString = "'" + value.replace("'", "''") + "'"
  }

  case class Primitive[A](override val value: A) extends Value[A]

  sealed trait QueryPredicate extends QueryExpression {
    def or(predicate: QueryPredicate): Or = {
      val operands =
        this match {
          // Appending to an existing Or keeps a.or(b).or(c) as one flat three-operand Or instead
          // of nesting.
          case Or(ps) => ps :+ predicate
          case _ => Seq(this, predicate)
        }

      Or(operands)
    }

    def and(predicate: QueryPredicate): And = {
      val operands =
        this match {
          case And(ps) => ps :+ predicate
          case _ => Seq(this, predicate)
        }

      And(operands)
    }
  }

  sealed abstract class LogicalPredicate(val operator: String, operands: Seq[QueryPredicate])
    extends QueryPredicate {

    def maybeParenthesize(queryPredicate: QueryPredicate) = {
      queryPredicate match {
        // Only a nested group with a different operator needs parentheses, so And(a, Or(b, c))
        // renders as a and (b or c).
        case c: LogicalPredicate if c.operator != this.operator => "(" + c + ")"
        case pred => pred.toString
      }
    }
    override def toString = operands.map(maybeParenthesize).mkString(" " + this.operator + " ")
  }

  case class And(operands: Seq[QueryPredicate]) extends LogicalPredicate("and", operands)

  case class Or(operands: Seq[QueryPredicate]) extends LogicalPredicate("or", operands)

  sealed abstract class BinaryComparison(operator: String, field: String, value: Value[_])
    extends QueryPredicate {

    override def toString = field + " " + operator + " " + value
  }

  case class Equals(field: String, value: Value[_]) extends BinaryComparison("=", field, value)

}
