package zipx.workflow

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import scala.collection.immutable.ListMap
import zio.blocks.chunk.Chunk
import zio.blocks.schema.yaml.Yaml

class RenderTest:

  private def run(script: String) = Step(run = Some(script))

  private def assertLeft(naming: String, result: Either[String, String]): Unit =
    assertTrue(result.toString, result.left.exists(_.contains(naming)))

  private val workflow = Workflow(
    name = "CI",
    on = Triggers(
      push = Some(BranchFilter(branches = List("main"), tags = List("v*"))),
      pullRequest = Some(PullRequestTrigger(types = List(PullRequestType.Opened, PullRequestType.ReadyForReview))),
      schedule = List(Cron("*/30", "*")),
      workflowDispatch = Some(WorkflowDispatch(ListMap("level" -> DispatchInput.Choice("Log level", List("info", "debug"))))),
      workflowCall = true
    ),
    permissions = ListMap("contents" -> "read"),
    concurrency = Some(Concurrency("ci-${{ github.ref }}", CancelInProgress.When(Condition("github.ref != 'refs/heads/main'")))),
    jobs = ListMap("test" -> Job(
      List("${{ matrix.os }}"),
      strategy = Some(Strategy(ListMap("os" -> List("ubuntu-latest", "windows-latest")), List(ListMap("os" -> "macos-latest", "java" -> "21")))),
      steps = List(
        Step(uses = Some("actions/checkout@v4")),
        Step(name = Some("Test"), run = Some("mvn -B test\nmvn -B verify\n"), env = ListMap("CI" -> "true"))
      )
    ))
  )

  @Test def rendersWorkflow(): Unit =
    assertEquals(
      Right(s"""${Render.header}
        |name: CI
        |on:
        |  push:
        |    branches:
        |      - main
        |    tags:
        |      - v*
        |  pull_request:
        |    types:
        |      - opened
        |      - ready_for_review
        |  schedule:
        |    - cron: '*/30 * * * *'
        |  workflow_dispatch:
        |    inputs:
        |      level:
        |        description: Log level
        |        type: choice
        |        required: true
        |        default: info
        |        options:
        |          - info
        |          - debug
        |  workflow_call:
        |permissions:
        |  contents: read
        |concurrency:
        |  group: ci-$${{ github.ref }}
        |  cancel-in-progress: $${{ github.ref != 'refs/heads/main' }}
        |jobs:
        |  test:
        |    runs-on: $${{ matrix.os }}
        |    strategy:
        |      matrix:
        |        os:
        |          - ubuntu-latest
        |          - windows-latest
        |        include:
        |          - os: macos-latest
        |            java: '21'
        |    steps:
        |      - uses: actions/checkout@v4
        |      - name: Test
        |        run: |
        |          mvn -B test
        |          mvn -B verify
        |        env:
        |          CI: 'true'
        |""".stripMargin),
      Render.render(workflow)
    )

  @Test def rendersJobs(): Unit =
    val one = Job(List("ubuntu-latest"), environment = Some(Environment("prod")), steps = List(run("make")))
    val two = Job(
      List("self-hosted", "linux"),
      environment = Some(Environment("prod", Some("https://example.test"))),
      strategy = Some(Strategy(include = List(ListMap("k" -> "v")))),
      steps = List(run("make"))
    )
    val oneText = "one:\n  runs-on: ubuntu-latest\n  environment: prod\n  steps:\n    - run: make"
    assertEquals(Right(oneText), Render.renderJob("one", one))
    assertEquals(
      Right(oneText + """
        |two:
        |  runs-on:
        |    - self-hosted
        |    - linux
        |  environment:
        |    name: prod
        |    url: https://example.test
        |  strategy:
        |    matrix:
        |      include:
        |        - k: v
        |  steps:
        |    - run: make""".stripMargin),
      Render.renderJobs(ListMap("one" -> one, "two" -> two))
    )

  @Test def rendersSteps(): Unit =
    val setup = Step(uses = Some("actions/setup-java@v4"), `with` = ListMap("java-version" -> "17"))
    assertEquals(
      Right("- uses: actions/setup-java@v4\n  with:\n    java-version: '17'\n- run: |-\n    echo a\n    echo b"),
      Render.renderSteps(List(setup, run("echo a\necho b")))
    )

  @Test def rendersMappingsQuotingWhatYamlWouldReadOtherwise(): Unit =
    assertEquals(Right(""), Render.renderMapping(ListMap.empty))
    val quoted = List("", "1", "true", "NULL", "~", "-17", "1.5e3", "0x1F", ".inf", "*/30 * * * *", "- x", "#x", "'x",
      "a: b", "a #b", "a:", "a ", " a")
    val plain = List("on", "~/.m2", "${{ matrix.os }}", "a:b", "a#b", "it's", "1.2.3")
    val values = ListMap.from((quoted ++ plain).zipWithIndex.map((v, i) => s"k$i" -> v))
    val expected = (quoted.map(v => "'" + v.replace("'", "''") + "'") ++ plain).zipWithIndex.map((v, i) => s"k$i: $v")
    assertEquals(Right(expected.mkString("\n")), Render.renderMapping(values))

  @Test def printsAndPrunesYaml(): Unit =
    val yaml = Yaml.Mapping.fromStringKeys(
      "map" -> Yaml.Mapping(Chunk.empty),
      "seq" -> Yaml.Sequence(Chunk.empty),
      "text" -> Yaml.Scalar(""),
      "null" -> Yaml.NullValue,
      "items" -> Yaml.Sequence(Chunk(Yaml.Mapping(Chunk.empty), Yaml.Sequence(Chunk(Yaml.Scalar("a"), Yaml.Scalar("b")))))
    )
    assertEquals(Right("text: ''\n'null':\nitems:\n  - {}\n  - - a\n    - b"), Render.print(yaml))
    assertEquals(Right("[]"), Render.print(Yaml.Sequence(Chunk.empty)))

  @Test def rendersCompositeAction(): Unit =
    val action = CompositeAction(
      "Setup",
      "Sets up the build",
      inputs = ListMap("version" -> ActionInput("Java version", default = Some("17"))),
      outputs = ListMap("dir" -> ActionOutput("Where", "${{ steps.find.outputs.dir }}")),
      steps = List(Step(id = Some("find"), run = Some("./find.sh"), shell = Some("bash")))
    )
    assertEquals(
      Right(s"""${Render.header}
        |name: Setup
        |description: Sets up the build
        |inputs:
        |  version:
        |    description: Java version
        |    required: false
        |    default: '17'
        |outputs:
        |  dir:
        |    description: Where
        |    value: $${{ steps.find.outputs.dir }}
        |runs:
        |  using: composite
        |  steps:
        |    - id: find
        |      run: ./find.sh
        |      shell: bash
        |""".stripMargin),
      Render.renderComposite(action)
    )

  @Test def refusesStepsGitHubRejects(): Unit =
    val both = Step(name = Some("Both"), uses = Some("actions/checkout@v4"), run = Some("make"))
    assertLeft("Both", Render.render(workflow.copy(jobs = ListMap("test" -> Job(List("x"), steps = List(both))))))
    assertLeft("Neither", Render.renderSteps(List(Step(name = Some("Neither")))))
    assertLeft("the-id", Render.renderComposite(CompositeAction("a", "b", steps = List(Step(id = Some("the-id"))))))

  @Test def refusesValuesThePrinterCantEmit(): Unit =
    def scalarEntry(value: String) = Render.print(Yaml.Mapping.fromStringKeys("a" -> Yaml.Scalar(value)))
    assertLeft("x\\u0007y", scalarEntry("x\u0007y"))
    assertLeft("\" lead", scalarEntry(" lead\nnext"))
    assertLeft("two", scalarEntry("two\n\n"))
    assertLeft("key", Render.print(Yaml.Mapping.fromStringKeys("key\nline" -> Yaml.Scalar("v"))))
    assertLeft("Sequence", Render.print(Yaml.Mapping(Chunk(Yaml.Sequence(Chunk(Yaml.Scalar("k"))) -> Yaml.Scalar("v")))))
