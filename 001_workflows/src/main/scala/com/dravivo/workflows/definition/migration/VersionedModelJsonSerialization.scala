package com.dravivo.workflows.definition.migration

import java.util.UUID

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.migration.VersionedModel._
import spray.json.{DefaultJsonProtocol, JsValue, JsonFormat, _}

import scala.reflect.{ClassTag, classTag}

object VersionedModelJsonSerialization {

  import com.dravivo.workflows.definition.migration.VersionedModelProtocol._

  def toJSON(model: WorkflowModelVersion): String = {
    model.toJson.compactPrint
  }

  def fromJSON(json: String): WorkflowModelVersion =
    json.parseJson.convertTo[WorkflowModelVersion]

}

private object VersionedModelProtocol extends DefaultJsonProtocol {

  implicit object UUIDFormat extends JsonFormat[UUID] {
    override def read(json: JsValue): UUID = json match {
      // A malformed UUID string throws from UUID.fromString rather than deserializationError.
      case JsString(uuid) => UUID.fromString(uuid)
      case _ => deserializationError("UUID formatted string expected")
    }

    override def write(obj: UUID): JsValue = JsString(obj.toString)
  }

  /**
   * Activities are stored as {"type": tag, "value": fields}; the tags in read and write must stay
   * identical or stored models stop loading.
   */
  implicit object ActivityFormat extends JsonFormat[ModelVersionActivity] {
    override def read(json: JsValue): ModelVersionActivity = {
      // A missing "type" or "value", or a non-object "value", makes getFields return a different
      // shape and lands in the error case.
      json.asJsObject.getFields("type", "value") match {
        case Seq(JsString(typeName), obj: JsObject) => typeName match {
          case "outcome-based" => obj.convertTo[OutcomeBasedVersionActivity]
          case "normal" => obj.convertTo[NormalVersionActivity]
          case "end-state" => obj.convertTo[EndStateVersionActivity]
          case "parallel-split" => obj.convertTo[ParallelSplitVersionActivity]
        }
        case _ => deserializationError("Expected a versioned model activity format")
      }
    }

    override def write(obj: ModelVersionActivity): JsValue = {
      val (typeName, value) = obj match {
        case endState: EndStateVersionActivity => "end-state" -> endState.toJson(endstateActivityFormat)
        case normal: NormalVersionActivity => "normal" -> normal.toJson(normalActivityFormat)
        case split: ParallelSplitVersionActivity => "parallel-split" -> split.toJson(parallelSplitActivityFormat)
        case outcome: OutcomeBasedVersionActivity => "outcome-based" -> outcome.toJson(outcomeBasedActivityFormat)
      }
      JsObject(
        "type" -> JsString(typeName),
        "value" -> value
      )
    }
  }

  /**
   * Rejects case classes with null fields before writing, so a null is never silently dropped; the
   * exception lists each null field by name. Field names and productIterator values are paired in
   * constructor order. Reading is passed through unchanged.
   */
  private def nonNullWriter[T <: Product: ClassTag](jsonFormat: JsonFormat[T]): JsonFormat[T] = new JsonFormat[T] {
    override def read(json: JsValue): T = jsonFormat.read(json)

    override def write(obj: T): JsValue = {
      val fieldNames = extractFieldNames(classTag[T])
      val fieldValues = obj.productIterator
      val nullFields = fieldNames.zip(fieldValues)
        .filter(_._2 == null)
      if (nullFields.nonEmpty) {
        throw new DravivoRuntimeException(s"Found null values in case class ${obj.getClass.getSimpleName} for field(s) ${nullFields.map(_._1).mkString(", ")} in $obj")
      }
      jsonFormat.write(obj)
    }
  }

  /**
   * Every case-class format is wrapped in nonNullWriter, so nested values are null-checked too.
   */
  implicit val outcomeFormat: JsonFormat[Outcome] = nonNullWriter(jsonFormat3(Outcome))
  implicit val branchFormat: JsonFormat[ParallelBranch] = nonNullWriter(jsonFormat2(ParallelBranch))

  implicit val endstateActivityFormat: JsonFormat[EndStateVersionActivity] = nonNullWriter(jsonFormat3(EndStateVersionActivity))
  implicit val normalActivityFormat: JsonFormat[NormalVersionActivity] = nonNullWriter(jsonFormat4(NormalVersionActivity))
  implicit val parallelSplitActivityFormat: JsonFormat[ParallelSplitVersionActivity] = nonNullWriter(jsonFormat5(ParallelSplitVersionActivity))
  implicit val outcomeBasedActivityFormat: JsonFormat[OutcomeBasedVersionActivity] = nonNullWriter(jsonFormat4(OutcomeBasedVersionActivity))

  implicit val workflowMiniModelFormat: JsonFormat[WorkflowModelVersion] = nonNullWriter(jsonFormat3(WorkflowModelVersion))

}
