package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.dynamicscrm.RSBBasicItem;
import belvomex.dynamicscrm.RSBException;

class ScriptEngineTest {
  private final List<PropertyBag> pushed = new ArrayList<>();

  private RequestContext request() {
    RequestContext req = new RequestContext();
    req.setPusher((r, item) -> pushed.add(PropertyBag.copyItem(item, true)));
    return req;
  }

  private static ScriptHandler parse(String text) throws RSBException {
    ScriptHandler h = new ScriptHandler(null);
    h.parseScript("test", "", text, null, null);
    return h;
  }

  @Test
  void callsAnOperationByNameWithInfoDefaults() throws Exception {
    RequestContext req = request();
    req.execute("rsbListFormatters?type=attribute", null, req.getPusher(), null, null);
    assertTrue(pushed.stream().anyMatch(b -> "belvomex.dynamicscrm.formatters.toupper".equals(b.getFirstValue("rsb:name", false))));
    pushed.clear();
    req.execute("testReturnTables?crmversion=v9", null, req.getPusher(), null, null);
    assertEquals("t1_v9", pushed.get(0).getValue("tablename"));
    pushed.clear();
    req.execute("rsbGetInfo?name=belvomex.dynamicscrm.rsbops.ListFormatters&type=input&mask=t*", null, req.getPusher(), null, null);
    assertEquals(1, pushed.size());
    assertEquals("all", pushed.get(0).getValue("def"));
  }

  @Test
  void expressionsPipeValuesThroughFormatters() throws Exception {
    RequestContext req = request();
    req.getItem("x").setAttribute("a", "abc");
    assertEquals("v=ABC aZc []", new ScriptExpression("v=[x.a | toupper()] [x.a | replace('b','Z')] \\[\\]", null).evaluate(req));
    RSBException ex = assertThrows(RSBException.class, () -> new ScriptExpression("[x.a | nosuchformatter()]", null).evaluate(req));
    assertEquals("rsb:load_formatter", ex.getCode());
  }

  @Test
  void opsAndFormattersOfAConnectorJarOutsideTheClassPathLoadByName(@TempDir Path dir) throws Exception {
    Path op = Files.createDirectories(dir.resolve("belvomex/zzops")).resolve("Hello.java");
    Path fmt = Files.createDirectories(dir.resolve("belvomex/formatters")).resolve("shout.java");
    Files.writeString(op, "package belvomex.zzops; import belvomex.dynamicscrm.*; public class Hello implements RSBOperation {"
        + " public String info() { return \"<rsb:info><input name=who/><output name=greeting/></rsb:info>\"; }"
        + " public void exec(RSBContext c) throws RSBException { c.setOutput(\"greeting\", \"hello \" + c.getInput(\"who\")); c.pushItem(); } }");
    Files.writeString(fmt, "package belvomex.formatters; public class shout implements belvomex.dynamicscrm.RSBFormatter {"
        + " public String info() { return \"\"; } public String format(String[] in, String[] args) { return in[0].toUpperCase() + \"!\"; } }");
    Path classes = dir.resolve("classes"), jar = dir.resolve("belvomexzz.jar");
    assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", System.getProperty("java.class.path"), "-d", classes.toString(), op.toString(), fmt.toString()));
    try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(Files.newOutputStream(jar))) {
      for (String c : new String[] {"belvomex/zzops/Hello.class", "belvomex/formatters/shout.class"}) {
        out.putNextEntry(new java.util.zip.ZipEntry(c));
        out.write(Files.readAllBytes(classes.resolve(c)));
      }
    }
    RequestContext req = request();
    req.getClassRegistry().loadJar(jar.toFile());
    req.execute("zzHello?who=Ann", null, req.getPusher(), null, null);
    assertEquals("hello Ann", pushed.get(0).getValue("greeting"));
    req.getItem("x").setAttribute("a", "hey");
    assertEquals("HEY!", new ScriptExpression("[x.a | shout()]", null).evaluate(req));
  }

  @Test
  void everyEmbeddedScriptParsesWithItsInfo() throws Exception {
    MetadataProvider scripts = MetadataProvider.getDefault();
    for (String name : scripts.getScriptNames()) {
      ScriptHandler h = new ScriptHandler(null);
      h.parseScript(name, "", scripts.getScript(name), null, null);
      assertNotNull(h.scriptNode.getOperation(), name);
    }
  }

  @Test
  void embeddedScriptRunsAgainstAnOperationAndAnswersInfo() throws Exception {
    RequestContext req = request();
    req.setMediators(new RSBBasicItem[] { new RSBBasicItem() {
      public String getAttr(String name) { return "V9"; }
      public String setAttr(String name, String value) { return value; }
      public String[] listAttrs() { return new String[] { "crmversion" }; }
      public String getName() { return "_connection"; }
    } });
    ScriptHandler sysTables = parse(MetadataProvider.getDefault().getScript("SYS_TABLES.RSD").replace("dynamicscrmadoReturnTables", "testReturnTables"));
    sysTables.execute(req);
    assertEquals(2, pushed.size());
    assertEquals("t2_v9", pushed.get(1).getValue("tablename"));
    pushed.clear();
    req.getParameters().setSingleValue("@info", "1");
    sysTables.execute(req);
    assertEquals("INFO", pushed.get(0).getValue("info:type"));
    assertEquals("TableName", pushed.get(1).getValue("info:name"));
    assertEquals("DATA", pushed.get(1).getValue("info:type"));
  }

  @Test
  void tagsBranchMapAndFail() throws Exception {
    RequestContext req = request();
    req.getInputItem().setAttribute("v", "Yes");
    parse("<rsb:equals attr='_input.v' value='yes' case='ignore'><rsb:set attr='o.r' value='eq'/>"
        + "<rsb:else><rsb:set attr='o.r' value='ne'/></rsb:else></rsb:equals>"
        + "<rsb:map from='o' to='m' map='crm:* = *'/><rsb:push item='m'/>").execute(req);
    assertEquals("eq", pushed.get(0).getValue("crm:r"));
    RSBException thrown = assertThrows(RSBException.class,
        () -> parse("<rsb:throw code='500' desc='bad [_input.v]'/>").execute(req));
    assertEquals("500", thrown.getCode());
    assertEquals("bad Yes", thrown.getMessage());
    assertThrows(RSBException.class, () -> parse("<rsb:call op='noSuchOp'/>").execute(req));
    assertThrows(RSBException.class, () -> parse("<rsb:else/>"));
    assertThrows(RSBException.class, () -> parse("<rsb:nosuchtag/>"));
  }

  @Test
  void includesAScriptFile(@TempDir Path dir) throws Exception {
    Path inc = dir.resolve("inc.rsb");
    Files.write(inc, "<rsb:set attr='o.x' value='inc [_input.w]'/><rsb:push item='o'/>".getBytes("UTF-8"));
    RequestContext req = request();
    req.getInputItem().setAttribute("w", "W");
    parse("<rsb:include file='" + inc + "'/>").execute(req);
    assertEquals("inc W", pushed.get(0).getValue("x"));
  }

  @Test
  void sessionRunsAScriptFileWithInputsAndParameters(@TempDir Path dir) throws Exception {
    Path script = dir.resolve("s.rsb");
    Files.write(script, "<rsb:info><input name='a'/></rsb:info><rsb:set attr='o.v' value='[_input.a | toupper()] [_connection.user]'/><rsb:push item='o'/>".getBytes("UTF-8"));
    RsbSession session = new RsbSession(null, dir.toString());
    session.setCollector((r, item) -> pushed.add(PropertyBag.copyItem(item, true)));
    session.getConnectionItem().setAttr("user", "bob");
    java.util.Hashtable<String, String> params = new java.util.Hashtable<>();
    params.put("A", "xy");
    session.setParameters(params);
    session.runScript(script.toString());
    assertEquals("XY bob", pushed.get(0).getValue("v"));
    params.put("@info", "1");
    session.setParameters(params);
    session.runScript(script.toString());
    assertEquals("a", pushed.get(2).getValue("info:name"));
  }

  @Test
  void itemRoundTripsThroughWriteItemAndReadItem(@TempDir Path dir) throws Exception {
    RequestContext req = request();
    PropertyBag in = new PropertyBag();
    in.setAttribute("file", dir.resolve("item.xml").toString());
    in.setAttribute("name", "x<y & z");
    in.addValue("tag", "t1");
    in.addValue("tag", "t2");
    req.execute("rsbWriteItem", in, req.getPusher(), null, null);
    req.execute("rsbReadItem?file=" + java.net.URLEncoder.encode(dir.resolve("item.xml").toString(), "UTF-8"), null, req.getPusher(), null, null);
    assertEquals("x<y & z", pushed.get(0).getValue("name"));
    assertEquals("t2", pushed.get(0).getValueAt("tag", 2));
    assertThrows(RSBException.class, () -> req.execute("rsbReadItem?format=VCARD&file=" + dir, null, req.getPusher(), null, null));
  }
}
