/*
 * Case classes model a GitHub Actions workflow and a composite action's file, down to each job and
 * step. Job, Environment, Strategy and Step derive a Schema, which encodes each one as a YAML
 * mapping of its fields in declaration order, keyed by field name, with `None` fields left out.
 * Step.problem checks a single step for the one rule it enforces: exactly one of uses and run is
 * set.
 */
package zipx.workflow

import zio.blocks.schema.Schema
import scala.collection.immutable.ListMap

/** A GitHub Actions workflow file, as [[Render]] writes it. */
final case class Workflow(
    name: String,
    on: Triggers,
    jobs: ListMap[String, Job],
    permissions: ListMap[String, String] = ListMap.empty,
    env: ListMap[String, String] = ListMap.empty,
    concurrency: Option[Concurrency] = None
)

final case class Triggers(
    push: Option[BranchFilter] = None,
    pullRequest: Option[PullRequestTrigger] = None,
    schedule: List[Cron] = Nil,
    workflowDispatch: Option[WorkflowDispatch] = None,
    workflowCall: Boolean = false
)

final case class BranchFilter(branches: List[String] = Nil, tags: List[String] = Nil, paths: List[String] = Nil)

final case class PullRequestTrigger(types: List[PullRequestType] = Nil, filter: BranchFilter = BranchFilter())

/** GitHub's `pull_request` activity types. */
enum PullRequestType:
  /**
   * `wire` builds each case's GitHub name from the case name, so AutoMergeEnabled becomes
   * auto_merge_enabled.
   */
  case Assigned, Unassigned, Labeled, Unlabeled, Opened, Edited, Closed, Reopened, Synchronize,
    ConvertedToDraft, ReadyForReview, Locked, Unlocked, ReviewRequested, ReviewRequestRemoved,
    AutoMergeEnabled, AutoMergeDisabled, Milestoned, Demilestoned, Enqueued, Dequeued

  /** The type as GitHub spells it: `ReadyForReview` is `ready_for_review`. */
  def wire: String = toString.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase

final case class Cron(minute: String, hour: String, dayOfMonth: String = "*", month: String = "*", dayOfWeek: String = "*"):
  def render: String = List(minute, hour, dayOfMonth, month, dayOfWeek).mkString(" ")

final case class WorkflowDispatch(inputs: ListMap[String, DispatchInput] = ListMap.empty)

enum DispatchInput:
  case Choice(description: String, options: List[String])
  case Text(description: String, default: Option[String] = None, required: Boolean = false)

final case class Concurrency(group: String, cancelInProgress: CancelInProgress)

enum CancelInProgress:
  case Never, Always
  case When(condition: Condition)

/** A GitHub expression, such as `github.ref != 'refs/heads/main'`. */
final case class Condition(expression: String):
  /**
   * `$$` is the interpolator's escape for a literal dollar sign, so Condition("x") renders as `${{
   * x }}`.
   */
  def render: String = s"$${{ $expression }}"

/**
 * The derived Schema uses field names as YAML keys, so `runs-on` keeps GitHub's spelling in
 * backticks, and so does `with` in Step.
 */
final case class Job(
    `runs-on`: List[String],
    environment: Option[Environment] = None,
    strategy: Option[Strategy] = None,
    steps: List[Step]
) derives Schema

final case class Environment(name: String, url: Option[String] = None) derives Schema

final case class Strategy(
    matrix: ListMap[String, List[String]] = ListMap.empty,
    include: List[ListMap[String, String]] = Nil
) derives Schema

final case class Step(
    name: Option[String] = None,
    id: Option[String] = None,
    uses: Option[String] = None,
    run: Option[String] = None,
    shell: Option[String] = None,
    `with`: ListMap[String, String] = ListMap.empty,
    env: ListMap[String, String] = ListMap.empty
) derives Schema

object Step:
  /** Why GitHub would refuse the step, if it would: a step sets either `uses` or `run`. */
  def problem(step: Step): Option[String] =
    // The label uses the name if there is one, then the id, and falls back to "a step".
    val label = step.name.orElse(step.id).fold("a step")(n => s"step '$n'")
    (step.uses, step.run) match
      case (Some(_), Some(_)) => Some(s"$label sets both uses and run")
      case (None, None)       => Some(s"$label sets neither uses nor run")
      // Exactly one of uses and run is set, so GitHub accepts the step.
      case _                  => None

/** A composite action's `action.yml`. */
final case class CompositeAction(
    name: String,
    description: String,
    inputs: ListMap[String, ActionInput] = ListMap.empty,
    outputs: ListMap[String, ActionOutput] = ListMap.empty,
    steps: List[Step]
)

final case class ActionInput(description: String, required: Boolean = false, default: Option[String] = None)

final case class ActionOutput(description: String, value: String)
