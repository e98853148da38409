/*
 * Drives KWInspectReport.main end to end against the KwServer stub, which is started once for the
 * class on a free loopback port and writes its Lucene index under a temporary projects root.
 * user.home is moved to a temporary folder so the tests can write their own ltoken file, which is
 * reset before each test. Each test calls run to capture what main prints. It then reads the
 * written report with dom4j through problems, checking problem IDs in report order and fields of
 * single problems.
 */
package com.dorlevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import kwstub.KwServer;

/** Runs KWInspectReport.main against the server stand-in in stubs/, with stubs/ on PATH and the database loaded from stubs/kw_db.sql. */
public class KWInspectReportTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static HttpServer server;
	private static String port;
	private static String projectsRoot;

	@BeforeClass
	public static void startServer() throws Exception {
		// The same folder is given to the stub, which writes lucene_index under it, and to the
		// tool as --projects_root, so the full report reads the index the stub just wrote.
		projectsRoot = tmp.newFolder("projects_root").getPath();
		server = KwServer.start(new File("stubs/data"), 0, new File(projectsRoot));
		// Port 0 lets the server pick a free port; the real one is read back here because every
		// ltoken line and --klocworkPort must name it.
		port = String.valueOf(server.getAddress().getPort());
		// Setting the property changes user.home for the rest of the JVM, so the ltoken file lands
		// in the temporary folder rather than the real home directory.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void login() throws Exception {
		// Rewritten before every test so that one test replacing the file, as
		// klocworkPortChoosesTheLtokenLine does, cannot change what the next test sees.
		writeLtoken("localhost;" + port + ";tester;\"token\"\n");
	}

	private static void writeLtoken(String lines) throws Exception {
		File file = new File(System.getProperty("user.home"), ".klocwork/ltoken");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
	}

	private static String run(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, and the original stream is restored in finally even when main throws,
		// so later tests print normally; only System.out is captured, not System.err.
		System.setOut(new PrintStream(out, true));
		try {
			KWInspectReport.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	/** The report's problems by problemID, in the report's order. */
	private static Map<String, Element> problems(String report) throws Exception {
		// LinkedHashMap keeps the report's order, so comparing keySet with a list checks order as
		// well as membership; a repeated problemID keeps its first position but the later element.
		Map<String, Element> problems = new LinkedHashMap<String, Element>();
		for (Element problem : new SAXReader().read(new File(report)).getRootElement().elements("problem")) {
			problems.put(problem.elementText("problemID"), problem);
		}
		return problems;
	}

	@Test
	public void withoutProjectPrintsUsage() throws Exception {
		String out = run("--build", "build_3");
		assertTrue(out.startsWith("Parameters error"));
		assertTrue(out.contains("Usage: java -jar KWInspectReport.jar --project <ProjectName>"));
	}

	@Test
	public void basicReportOfLatestBuildWithDefaultQuery() throws Exception {
		// With no --outputXmlFile the report goes to <project>_report.xml in the working
		// directory, so it is deleted in finally to keep it out of the next run.
		File report = new File("demo_report.xml");
		try {
			run("--project", "demo");
			String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"));
			Map<String, Element> problems = problems("demo_report.xml");
			assertEquals(List.of("1", "2", "6"), List.copyOf(problems.keySet()));
			assertEquals("Error", problems.get("1").elementText("displayAs"));
			assertEquals("Warning", problems.get("2").elementText("displayAs"));
			assertEquals("1700000000000", problems.get("2").elementText("dateOriginated"));
			// Without --projects_root and a database password, no index data is read, so problem
			// 1's line stays "0" here but becomes "12" in the full report.
			assertEquals("0", problems.get("1").elementText("line"));
			assertFalse(new File("demo_report.xml.basic.xml").exists());
		} finally {
			report.delete();
		}
	}

	@Test
	public void fullReportAddsLineCommentsAndTrace() throws Exception {
		String out = tmp.getRoot() + "/full.xml";
		run("--project", "demo", "--projects_root", projectsRoot, "--dbPassword", "kwpass", "--outputXmlFile", out);
		// After a successful full run the intermediate <out>.basic.xml is gone; it only survives
		// when the database step fails, as the last test checks.
		assertFalse(new File(out + ".basic.xml").exists());
		Map<String, Element> problems = problems(out);
		assertEquals(List.of("1", "2", "6"), List.copyOf(problems.keySet()));
		Element leak = problems.get("1");
		assertEquals("12", leak.elementText("line"));
		assertEquals("5", leak.elementText("column"));
		String comment = leak.elementText("comment");
		// Each citing becomes [time:user:text], concatenated in order; the time is matched loosely
		// as digits, dashes, spaces and colons so the check does not depend on time zone or format
		// details.
		assertTrue(comment, comment.matches("\\[[-0-9 :]+:alice changed the status to Fix:real leak\\]\\[[-0-9 :]+:bob:looking at it\\]"));
		List<Element> blocks = leak.element("trace").elements("traceBlock");
		assertEquals("src/main.c", blocks.get(0).attributeValue("file"));
		assertNull(blocks.get(1).attributeValue("file"));
		Element event = blocks.get(0).elements("traceLine").get(0);
		Element other = blocks.get(0).elements("traceLine").get(1);
		assertEquals("E 1 alloc_buf", event.attributeValue("type") + " " + event.attributeValue("refId") + " " + event.attributeValue("method"));
		// A trace line of a type other than E has refId and method read back as the text "null",
		// and the second block has no file attribute at all.
		assertEquals("C null null", other.attributeValue("type") + " " + other.attributeValue("refId") + " " + other.attributeValue("method"));
		assertEquals("20", problems.get("2").elementText("line"));
		assertEquals("0", problems.get("6").elementText("line"));
	}

	@Test
	public void olderBuildUsesItsWindowAndTheOpenEndedFallback() throws Exception {
		String out = tmp.getRoot() + "/older.xml";
		// build_2 with query state:Existing yields problems 2 and 3, and problem 3 gets a line but
		// no trace element.
		run("--project", "demo", "--build", "build_2", "--query", "state:Existing", "--projects_root", projectsRoot, "--dbPassword", "kwpass", "--outputXmlFile", out);
		Map<String, Element> problems = problems(out);
		assertEquals(List.of("2", "3"), List.copyOf(problems.keySet()));
		assertEquals("20", problems.get("2").elementText("line"));
		assertEquals("30", problems.get("3").elementText("line"));
		assertNull(problems.get("3").element("trace"));
		String unknown = tmp.getRoot() + "/unknown.xml";
		// An unknown build name only prints a message and no output file is created.
		assertTrue(run("--project", "demo", "--build", "build_9", "--outputXmlFile", unknown).contains("The project has no build named build_9."));
		assertFalse(new File(unknown).exists());
	}

	@Test
	public void klocworkPortChoosesTheLtokenLine() throws Exception {
		// The first line names port 1, so --klocworkPort must skip it and pick the second line,
		// whose port matches the stub's.
		writeLtoken("localhost;1;nobody;x\nlocalhost;" + port + ";tester;token\n");
		String out = tmp.getRoot() + "/chosen.xml";
		run("--project", "demo", "--klocworkPort", port, "--outputXmlFile", out);
		assertEquals(List.of("1", "2", "6"), List.copyOf(problems(out).keySet()));
		// Port 2 matches no ltoken line, so the tool asks the user to run kwauth instead of
		// producing a report.
		assertTrue(run("--project", "demo", "--klocworkPort", "2").startsWith("Please run 'kwauth'"));
	}

	@Test
	public void wrongDbPasswordIsReportedAndKeepsTheBasicReport() throws Exception {
		String out = tmp.getRoot() + "/denied.xml";
		// A wrong password fails only the database step: the message is printed, <out>.basic.xml
		// is left in place and the final report is never written.
		String printed = run("--project", "demo", "--projects_root", projectsRoot, "--dbPassword", "wrong", "--outputXmlFile", out);
		assertTrue(printed.contains("Can't connect to the database"));
		assertTrue(new File(out + ".basic.xml").exists());
		assertFalse(new File(out).exists());
	}
}
