// Stand-in for the host runtime (not the product): the values of microflow variables and expressions.
package com.dravivo.basis.value

import java.math.BigDecimal
import java.util.Date

import scala.jdk.CollectionConverters._

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue

sealed trait DravivoValue {
  /** The plain value: Boolean, String, Long, BigDecimal, Date, an object, an id, ...; null when empty. */
  def get: Any
}

object DravivoValue {
  /** Wraps a plain value by its runtime type. */
  def apply(value: Any): DravivoValue = value match {
    case null => EmptyValue
    case v: DravivoValue => v
    case b: java.lang.Boolean => BooleanValue(b)
    case s: String => StringValue(s)
    case n: java.lang.Long => IntegerValue(n)
    case n: java.lang.Integer => IntegerValue(n.longValue)
    case d: BigDecimal => DecimalValue(d)
    case d: scala.math.BigDecimal => DecimalValue(d.bigDecimal)
    case d: Date => DateTimeValue(d)
    case e: IMetaEnumValue => EnumerationValue(e)
    case id: IDravivoIdentifier => IdentifierValue(id)
    case obj: IDravivoObject => ObjectValue(obj)
    case ids: IdentifierListValue.IdentifierList => IdentifierListValue(ids)
    case list: java.util.Collection[_] if !list.isEmpty && list.asScala.forall(_.isInstanceOf[IDravivoIdentifier]) =>
      RefSetValue(list.asScala.collect { case id: IDravivoIdentifier => id }.toList.asJava)
    case list: java.util.Collection[_] if list.asScala.forall(_.isInstanceOf[IDravivoObject]) =>
      ListValue(list.asScala.collect { case obj: IDravivoObject => obj }.toList.asJava)
    case other => throw new IllegalArgumentException(s"No runtime value for '$other' of ${other.getClass}.")
  }

  def empty: DravivoValue = EmptyValue

  /** The object of an object value; None for any other value. */
  def toObject(value: DravivoValue): Option[IDravivoObject] = value match {
    case ObjectValue(obj) => Option(obj)
    case _ => None
  }
}

case object EmptyValue extends DravivoValue {
  override def get: Any = null
}

case class BooleanValue(value: Boolean) extends DravivoValue {
  override def get: Any = value
}

case class StringValue(value: String) extends DravivoValue {
  override def get: Any = value
}

case class IntegerValue(value: Long) extends DravivoValue {
  override def get: Any = value
}

case class DecimalValue(value: BigDecimal) extends DravivoValue {
  override def get: Any = value
}

case class DateTimeValue(value: Date) extends DravivoValue {
  override def get: Any = value
}

case class EnumerationValue(value: IMetaEnumValue) extends DravivoValue {
  override def get: Any = value
}

case class IdentifierValue(value: IDravivoIdentifier) extends DravivoValue {
  override def get: Any = value
}

case class ObjectValue(value: IDravivoObject) extends DravivoValue {
  override def get: Any = value
}

/** A list of objects. */
case class ListValue(value: java.util.List[IDravivoObject]) extends DravivoValue {
  override def get: Any = value
}

/** The ids of a reference set. */
case class RefSetValue(value: java.util.List[IDravivoIdentifier]) extends DravivoValue {
  override def get: Any = value
}

/** Several ids as one value, e.g. one parameter of a queued call. */
case class IdentifierListValue(value: IdentifierListValue.IdentifierList) extends DravivoValue {
  override def get: Any = value
}

object IdentifierListValue {
  case class IdentifierList(values: Vector[IDravivoIdentifier])
}
