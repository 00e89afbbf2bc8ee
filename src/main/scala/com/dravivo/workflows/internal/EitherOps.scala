/*
 * Extension helpers on Either for folding, mapping and replacing its Left side.
 */
package com.dravivo.workflows.internal

object EitherOps {

  implicit class EitherOps[A, B](either: Either[A, B]) {

    def rightOrElse[B1 >: B](fn: A => B1): B1 = either.fold(fn, identity)

    /**
     * A Right whose value pf matches becomes Left(pf(value)); other Rights and any Left pass
     * through.
     */
    def toLeftWhen(pf: PartialFunction[B, A]): Either[A, B] =
      either.flatMap { b =>
        pf.lift(b).map(Left(_)).getOrElse(Right(b))
      }

    def leftMap[C](fn: A => C): Either[C, B] = either.left.map(fn)

    def leftToRight(value: B): Either[Nothing, B] = either.left.flatMap(_ => Right(value))

  }

}
