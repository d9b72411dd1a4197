package zipx.workflow

import scala.collection.immutable.ListMap

/** Prints a small workflow, or the reason it can't be rendered. */
@main def example(): Unit =
  val workflow = Workflow(
    name = "CI",
    on = Triggers(push = Some(BranchFilter(branches = List("main")))),
    jobs = ListMap("test" -> Job(List("ubuntu-latest"), steps = List(
      Step(uses = Some("actions/checkout@v4")),
      Step(name = Some("Test"), run = Some("mvn -B test"))
    )))
  )
  print(Render.render(workflow).fold(_ + "\n", identity))
