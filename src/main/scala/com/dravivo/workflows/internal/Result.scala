/*
 * Models a computation that either succeeds with a value (OK) or fails with a TechError holding a
 * plain message or a UserError holding translatable text. The companion turns Option and Either
 * into Result, directly or through implicit extension classes, and folds a Seq of Results into
 * one. The trait's foreach, map, flatMap and withFilter let Results run in for-comprehensions,
 * where an error passes through unchanged.
 */
package com.dravivo.workflows.internal

import com.dravivo.workflows.external.{ExecutionContext, TranslatableText}

object Result {

  implicit final class FromOption[A](val option: Option[A]) extends AnyVal {
    def toResultOrElse(onNone: => Result[A]): Result[A] = fromOption(option, onNone)
  }

  implicit final class FromEither[A](val either: Either[String, A]) extends AnyVal {
    def toResult: Result[A] = fromEither(either)
  }

  def fromOption[A](option: Option[A], onNone: => Result[A]): Result[A] = {
    // The by-name onNone is evaluated only for None; Some(x) becomes OK(x).
    option.fold(onNone)(OK(_))
  }

  def fromEither[A](either: Either[String, A]): Result[A] = {
    // A Left becomes a TechError with that message, so Left("bad") gives TechError("bad").
    either.fold(TechError, OK(_))
  }

  // Collects all values in order; errors are combined with merge (by default the first error wins).
  def sequence[A](sequence: Seq[Result[A]], merge: (Error, Error) => Error = (first, _) => first): Result[Seq[A]] = {
    // For example, [OK(1), TechError("a"), TechError("b")] gives TechError("a") with the default
    // merge. After the first error, later OK values are dropped.
    sequence.foldLeft(OK(Vector()): Result[Seq[A]]) {
      case (OK(values), OK(a))  => OK(values :+ a)
      case (OK(_), error: Error) => error
      case (error: Error, next: Error) => merge(error, next)
      case (error: Error, _) => error
    }
  }

  case class OK[A](value: A) extends Result[A]

  sealed trait Error extends Result[Nothing] {
    def message: String
  }

  object Error {
    /**
     * Lets a pattern match either error kind as Error(message).
     */
    def unapply(error: Error): Option[String] = Some(error.message)
  }

  case class TechError(message: String) extends Error

  case class UserError(text: TranslatableText, args: Any*) extends Error {
    /**
     * Fills the text with args without translating it; translate does the same using an
     * ExecutionContext.
     */
    override def message: String = {
      text.untranslated(args: _*)
    }
    def translate(context: ExecutionContext): String = {
      text.translate(context, args: _*)
    }
  }
}

sealed trait Result[+A] {
  import Result._

  def foreach[B](f: A => B): Unit = this match {
    case OK(a) => f(a)
    case _ =>
  }

  def map[B](f: A => B): Result[B] = this match {
    case OK(a) => OK(f(a))
    case error: TechError => error
    case error: UserError => error
  }

  def flatMap[B](f: A => Result[B]): Result[B] = this match {
    case OK(a) => f(a)
    case error: TechError => error
    case error: UserError => error
  }

  def filterOrElse[B >: A](predicate: A => Boolean, zero: => Result[B]): Result[B] = this match {
      case OK(a) if !predicate(a) => zero
      case _ => this
  }

  /**
   * For-comprehension guards reach this through WithFilter, so a false guard yields this fixed
   * TechError.
   */
  def filter(predicate: A => Boolean): Result[A] = filterOrElse(predicate, TechError("Predicate does not hold"))

  def withFilter(predicate: A => Boolean): WithFilter = new WithFilter(predicate)

  def toErrorWhen(pf: PartialFunction[A, Error]): Result[A] = this match {
    // pf is applied only to an OK value it is defined at; errors are returned as they are.
    case OK(a) if pf.isDefinedAt(a) => pf(a)
    case _ => this
  }

  final class WithFilter(predicate: A => Boolean) {
    def map[B](f: A => B): Result[B] = Result.this filter predicate map f
    def flatMap[B](f: A => Result[B]): Result[B] = Result.this filter predicate flatMap f
    def foreach[B](f: A => B): Unit = Result.this filter predicate foreach f
    /**
     * Chained guards are joined with &&, so every guard must hold.
     */
    def withFilter(p: A => Boolean): WithFilter = new WithFilter(x => predicate(x) && p(x))
  }

}
