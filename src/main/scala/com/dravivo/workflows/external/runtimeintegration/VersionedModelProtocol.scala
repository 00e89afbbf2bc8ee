/*
 * Defines the spray-json formats that turn a versioned workflow model, with its nested activities,
 * user inputs, completion criteria and ordered maps, into JSON and back. Each family of related
 * types is written as an object with a "type" name and a "value" object. It is read back by
 * matching that name and handing the value to the format of the concrete case class. Case class
 * formats are wrapped by nonNullWriter, so writing any value with a null field throws instead of
 * emitting JSON null. A new subtype in a family needs its name added to both that family's read
 * and its write.
 */
package com.dravivo.workflows.external.runtimeintegration
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.activities._
import com.dravivo.workflows.definition.migration.VersionedModel._
import spray.json._

import java.util.UUID
import scala.reflect.ClassTag

private object VersionedModelProtocol extends DefaultJsonProtocol {
  /**
   * Writes a UUID as its canonical string. Reading anything but a JSON string is a deserialization
   * error, while a malformed string makes UUID.fromString throw IllegalArgumentException.
   */
  implicit object UUIDFormat extends JsonFormat[UUID] {
    override def write(obj: UUID): JsValue = JsString(obj.toString)
    override def read(json: JsValue): UUID =
      json match {
        case JsString(uuid) => UUID.fromString(uuid)
        case _              => deserializationError("UUID formatted string expected")
      }
  }

  /**
   * Wraps each activity as {"type": name, "value": fields}, so an EndStateVersionActivity becomes
   * {"type":"end-state","value":{...}}. Being an object, it is initialised on first use, after the
   * concrete activity vals declared below it.
   */
  implicit object ActivityFormat extends JsonFormat[ModelVersionActivity] {
    override def read(json: JsValue): ModelVersionActivity =
      json.asJsObject.getFields("type", "value") match {
        case Seq(JsString(typeName), obj: JsObject) =>
          // Only the four names produced by write are matched, so read and write must be kept in
          // step.
          typeName match {
            case "end-state"      => endstateActivityFormat.read(obj)
            case "normal"         => normalActivityFormat.read(obj)
            case "parallel-split" => parallelSplitActivityFormat.read(obj)
            case "outcome-based"  => outcomeBasedActivityFormat.read(obj)
          }
        case _ => deserializationError("Expected a versioned model activity format")
      }

    override def write(obj: ModelVersionActivity): JsValue = {
      val (typeName, json) =
        obj match {
          case a: EndStateVersionActivity      => "end-state" -> a.toJson
          case a: NormalVersionActivity        => "normal" -> a.toJson
          case a: ParallelSplitVersionActivity => "parallel-split" -> a.toJson
          case a: OutcomeBasedVersionActivity  => "outcome-based" -> a.toJson
        }

      JsObject(
        "type"  -> JsString(typeName),
        "value" -> json
      )
    }
  }

  /**
   * Being a def, it builds a new format, with its own inner formats, each time it is looked up
   * rather than once at initialisation.
   */
  implicit def targetUserInputFormat: JsonFormat[TargetUserInput] = new RootJsonFormat[TargetUserInput] {
    private val AllUserInputJsonTypeName = "all"
    private val AbsoluteAmountUserInputJsonTypeName = "absolute"
    private val PercentageAmountUserInputJsonTypeName = "percentage"

    private val absoluteAmountUserInputFormat = nonNullWriter(jsonFormat1(AbsoluteAmountUserInput))
    private val percentageAmountUserInputFormat = nonNullWriter(jsonFormat1(PercentageAmountUserInput))

    def read(json: JsValue): TargetUserInput =
      json.asJsObject.getFields("type", "value") match {
        case Seq(JsString(typeName), obj: JsObject) =>
          typeName match {
            // The "all" case ignores the contents of "value", but the value must still be a JSON
            // object for the pattern above to match.
            case AllUserInputJsonTypeName              => AllUserInput
            case AbsoluteAmountUserInputJsonTypeName   => absoluteAmountUserInputFormat.read(obj)
            case PercentageAmountUserInputJsonTypeName => percentageAmountUserInputFormat.read(obj)
          }
        case _ => deserializationError("Expected a versioned target user inout format")
      }

    def write(input: TargetUserInput): JsValue = {
      val (jsonTypeName, jsonValue) = input match {
        // AllUserInput carries no fields, so an empty object is written to keep the "type"/"value"
        // shape that read expects.
        case AllUserInput                   => AllUserInputJsonTypeName -> JsObject.empty
        case v: AbsoluteAmountUserInput     => AbsoluteAmountUserInputJsonTypeName -> v.toJson(absoluteAmountUserInputFormat)
        case v: PercentageAmountUserInput   => PercentageAmountUserInputJsonTypeName -> v.toJson(percentageAmountUserInputFormat)
      }
      JsObject(
        "type"  -> JsString(jsonTypeName),
        "value" -> jsonValue
      )
    }
  }

  implicit val inputCompletionCriteriaFormat: JsonFormat[InputCompletionCriteria] =
    new RootJsonFormat[InputCompletionCriteria] {
      private val ConsensusJsonTypeName = "Consensus"
      private val VetoJsonTypeName = "Veto"
      private val MajorityJsonTypeName = "Majority"
      private val ThresholdJsonTypeName = "Threshold"
      // These are implicit so that c.toJson in write below resolves them, and because they are
      // private, only this format can see them.
      private implicit val vetoInputCompletionCriteriaFormat: JsonFormat[VetoInputCompletionCriteria] =
        nonNullWriter(jsonFormat1(VetoInputCompletionCriteria))
      private implicit val consensusInputCompletionCriteriaFormat: JsonFormat[ConsensusInputCompletionCriteria] =
        nonNullWriter(
          jsonFormat1(ConsensusInputCompletionCriteria)
        )
      private implicit val majorityInputCompletionCriteriaFormat: JsonFormat[MajorityInputCompletionCriteria] =
        nonNullWriter(jsonFormat2(MajorityInputCompletionCriteria))
      private implicit val thresholdInputCompletionCriteriaFormat: JsonFormat[ThresholdInputCompletionCriteria] =
        nonNullWriter(jsonFormat3(ThresholdInputCompletionCriteria))

      def read(json: JsValue): InputCompletionCriteria =
        json.asJsObject.getFields("type", "value") match {
          case Seq(JsString(criteriaTypeName), value: JsObject) =>
            criteriaTypeName match {
              case ConsensusJsonTypeName => consensusInputCompletionCriteriaFormat.read(value)
              case VetoJsonTypeName      => vetoInputCompletionCriteriaFormat.read(value)
              case MajorityJsonTypeName  => majorityInputCompletionCriteriaFormat.read(value)
              case ThresholdJsonTypeName => thresholdInputCompletionCriteriaFormat.read(value)
            }
          case _ => deserializationError("Expected a versioned input completion criteria format")
        }

      def write(criteria: InputCompletionCriteria): JsValue = {
        val (jsonTypeName, jsonValue) =
          criteria match {
            case c: ConsensusInputCompletionCriteria => ConsensusJsonTypeName -> c.toJson
            case c: VetoInputCompletionCriteria      => VetoJsonTypeName -> c.toJson
            case c: MajorityInputCompletionCriteria  => MajorityJsonTypeName -> c.toJson
            case c: ThresholdInputCompletionCriteria => ThresholdJsonTypeName -> c.toJson
          }

        JsObject(
          "type"  -> JsString(jsonTypeName),
          "value" -> jsonValue
        )
      }
    }

  implicit def userTaskInputCompletionFormat: JsonFormat[UserTaskInputCompletion] =
    new RootJsonFormat[UserTaskInputCompletion] {
      private val SingleCompletionTypeJsonTypeName = "Single"
      private val MultiCompletionTypeJsonTypeName = "Multi"
      private implicit val multiInputCompletionFormat: JsonFormat[MultiInputCompletion] =
        nonNullWriter(jsonFormat2(MultiInputCompletion))

      def read(json: JsValue): UserTaskInputCompletion = {
        // An object without "type" and "value" is read as a single input completion
        val (typeName, value) = json.asJsObject.getFields("type", "value") match {
          // getFields returns only the fields that are present, so an object with just one of the
          // two, or with a "value" that is not an object, falls to the error case.
          case Seq()                                  => SingleCompletionTypeJsonTypeName -> JsObject.empty
          case Seq(JsString(typeName), value: JsObject) => typeName -> value
          case _ => deserializationError("Expected a versioned input completion criteria format")
        }

        typeName match {
          // Any contents of the "value" object are ignored for "Single", and a new
          // SingleInputCompletion is built on every read.
          case SingleCompletionTypeJsonTypeName => new SingleInputCompletion()
          case MultiCompletionTypeJsonTypeName  => multiInputCompletionFormat.read(value)
        }
      }

      def write(completion: UserTaskInputCompletion): JsValue = {
        val (jsonTypeName, jsonValue) =
          completion match {
            case _: SingleInputCompletion => SingleCompletionTypeJsonTypeName -> JsObject.empty
            case c: MultiInputCompletion  => MultiCompletionTypeJsonTypeName -> c.toJson
          }

        JsObject(
          "type"  -> JsString(jsonTypeName),
          "value" -> jsonValue
        )
      }
    }

  /**
   * Each case class format is built by position with jsonFormatN, where N is the arity of the case
   * class. It is wrapped to reject null fields on write, while reading passes through unchanged.
   */
  implicit val outcomeFormat: JsonFormat[Outcome] = nonNullWriter(jsonFormat3(Outcome))
  implicit val branchFormat: JsonFormat[ParallelBranch] = nonNullWriter(jsonFormat2(ParallelBranch))

  implicit val endstateActivityFormat: JsonFormat[EndStateVersionActivity] = nonNullWriter(
    jsonFormat3(EndStateVersionActivity)
  )
  implicit val normalActivityFormat: JsonFormat[NormalVersionActivity] = nonNullWriter(
    jsonFormat4(NormalVersionActivity)
  )
  implicit val parallelSplitActivityFormat: JsonFormat[ParallelSplitVersionActivity] = nonNullWriter(
    jsonFormat5(ParallelSplitVersionActivity)
  )
  implicit val outcomeBasedActivityFormat: JsonFormat[OutcomeBasedVersionActivity] = nonNullWriter(
    jsonFormat6(OutcomeBasedVersionActivity)
  )
  /**
   * jsonFormat3 resolves the formats for the model's three fields from the implicits in this
   * object and in DefaultJsonProtocol.
   */
  implicit val workflowMiniModelFormat: JsonFormat[WorkflowModelVersion] = nonNullWriter(
    jsonFormat3(WorkflowModelVersion)
  )

  // Like spray's mapFormat, but written as an array of one-field objects, since a parsed object
  // does not keep its field order, and read back into a SeqMap so the key order is kept.
  implicit def seqMapFormat[K: JsonFormat, V: JsonFormat]: JsonFormat[collection.immutable.SeqMap[K, V]] =
    // For example, SeqMap("a" -> 1, "b" -> 2) is written as [{"a":1},{"b":2}].
    new RootJsonFormat[collection.immutable.SeqMap[K, V]] {

      def write(m: collection.immutable.SeqMap[K, V]): JsValue =
        // Keys are written through their own format and must come out as JSON strings. Two keys
        // producing the same string collapse into one entry when read.
        JsArray(m.map { field =>
          field._1.toJson match {
            case JsString(x) => JsObject(x -> field._2.toJson)
            case x           => throw new SerializationException("Map key must be formatted as JsString, not '" + x + "'")
          }
        }.toVector)

      def read(value: JsValue): collection.immutable.SeqMap[K, V] = value match {
        // Each array entry is read by this same method and its pairs are appended in array order.
        // A one-field object yields one pair, so [{"a":1},{"b":2}] gives a then b.
        case JsArray(entries) => collection.immutable.SeqMap.from(entries.flatMap(read))
        // A plain JSON object is also accepted. Each field name is wrapped as a JsString so that
        // the key format can read it.
        case x: JsObject => collection.immutable.SeqMap.from(x.fields.map { field =>
          JsString(field._1).convertTo[K] -> field._2.convertTo[V]
        })
        case x           => deserializationError("Expected Map as JsObject, but got " + x)
      }
    }

  /**
   * The returned format's write first pairs the case class's field names with its product values.
   * For example, a value whose second field is null throws DravivoRuntimeException naming that
   * field instead of writing null.
   */
  private def nonNullWriter[T <: Product: ClassTag](jsonFormat: JsonFormat[T]): JsonFormat[T] = new JsonFormat[T] {
    override def read(json: JsValue): T = jsonFormat.read(json)
    override def write(obj: T): JsValue = {
      // extractFieldNames, from spray-json's ProductFormats, yields the case class's constructor
      // field names, and zip pairs each name with its value by position.
      val fieldNames = extractFieldNames(implicitly[ClassTag[T]])
      val nullFields = fieldNames
        .zip(obj.productIterator)
        .filter { case (_, value) => value == null }

      if (nullFields.nonEmpty) {
        throw new DravivoRuntimeException(s"Found null values in case class ${obj.getClass.getSimpleName} for field(s) ${nullFields.map(_._1).mkString(", ")} in $obj")
      }
      // Reached only when every field is non-null, and the wrapped format does the actual writing.
      jsonFormat.write(obj)
    }
  }

}
