// Stand-in for the host runtime (not the product): the tokens of expressions and query predicates.
package com.dravivo.languages

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

private[dravivo] sealed trait Token
/** A name, possibly qualified with dots; also the keywords. */
private[dravivo] final case class Word(text: String) extends Token
/** `$Name`. */
private[dravivo] final case class Variable(name: String) extends Token
private[dravivo] final case class Text(value: String) extends Token
private[dravivo] final case class Num(text: String) extends Token
private[dravivo] final case class Sym(text: String) extends Token

private[dravivo] object Lexer {
  private val symbols = Seq("!=", "<=", ">=", "(", ")", ",", "=", "<", ">", "/", "[", "]", "+", "-", "*")

  def tokens(source: String): Vector[Token] = {
    val result = Vector.newBuilder[Token]
    var i = 0
    def isNameChar(c: Char) = c.isLetterOrDigit || c == '_' || c == '.'
    while (i < source.length) {
      val c = source.charAt(i)
      if (c.isWhitespace) i += 1
      else if (c == '\'') {
        val text = new StringBuilder
        i += 1
        var open = true
        while (open) {
          if (i >= source.length) throw new DravivoRuntimeException(s"Unclosed string in: $source")
          if (source.charAt(i) == '\'') {
            if (i + 1 < source.length && source.charAt(i + 1) == '\'') { text += '\''; i += 2 }
            else { open = false; i += 1 }
          } else { text += source.charAt(i); i += 1 }
        }
        result += Text(text.toString)
      } else if (c.isDigit) {
        val start = i
        while (i < source.length && (source.charAt(i).isDigit || (source.charAt(i) == '.' && i + 1 < source.length && source.charAt(i + 1).isDigit))) i += 1
        result += Num(source.substring(start, i))
      } else if (c == '$' || c.isLetter || c == '_') {
        val start = if (c == '$') i + 1 else i
        i = start
        while (i < source.length && isNameChar(source.charAt(i))) i += 1
        val name = source.substring(start, i)
        if (name.isEmpty) throw new DravivoRuntimeException(s"A name must follow '$$' in: $source")
        result += (if (c == '$') Variable(name) else Word(name))
      } else {
        symbols.find(source.startsWith(_, i)) match {
          case Some(symbol) => result += Sym(symbol); i += symbol.length
          case None => throw new DravivoRuntimeException(s"Unexpected '$c' in: $source")
        }
      }
    }
    result.result()
  }
}

/** Reads tokens one by one; keywords compare without case. */
private[dravivo] class Tokens(source: String) {
  private val all = Lexer.tokens(source)
  private var position = 0

  def peek: Option[Token] = all.lift(position)
  def next(): Token = {
    val token = peek.getOrElse(fail("Unexpected end"))
    position += 1
    token
  }
  def atEnd: Boolean = position >= all.length

  def isKeyword(keyword: String): Boolean = peek.exists {
    case Word(w) => w.equalsIgnoreCase(keyword)
    case _ => false
  }
  def acceptKeyword(keyword: String): Boolean = isKeyword(keyword) && { position += 1; true }

  def isSym(symbol: String): Boolean = peek.contains(Sym(symbol))
  def acceptSym(symbol: String): Boolean = isSym(symbol) && { position += 1; true }
  def expectSym(symbol: String): Unit = if (!acceptSym(symbol)) fail(s"Expected '$symbol'")

  def fail(message: String): Nothing =
    throw new DravivoRuntimeException(s"$message at token ${position + 1} of: $source")
}
