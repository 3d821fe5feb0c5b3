/*
 * Implements an include tag that loads another script file and runs it inside the current request.
 * Attributes are read once, in the constructor. With resolvelocal set and no language, the file is
 * loaded right away and becomes the context's script. Otherwise, apply evaluates the file
 * expression for each request, loads the file through a per-tag cache, and executes it on the
 * scope stack. When a language is set, apply does nothing and the raw text is read through
 * getContent instead.
 */
package LanveZa;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;

public class IncludeTag implements ValueVisitor
{
    private ScriptElement config;
    private ScriptExpression includeFile;
    /**
     * Shared by two methods: loadInclude stores ScriptHandler entries under the unresolved path,
     * and getContent stores file text under the resolved path.
     */
    private Hashtable fileCache;
    private boolean resolveLocal;
    private String language;
    
    public IncludeTag(final ScriptElement config) throws TagException {
        this.fileCache = new Hashtable();
        this.resolveLocal = false;
        this.language = null;
        this.config = config;
        final Enumeration attrEnum = this.config.attributes.elements();
        while (attrEnum.hasMoreElements()) {
            final XmlAttribute attr = (XmlAttribute)attrEnum.nextElement();
            final String name = attr.getName();
            final String value = attr.getValue();
            // The file and document prefixes are matched ignoring case. resolvelocal and language
            // are matched as written, and any other attribute throws.
            if (name.toLowerCase().startsWith("file") || name.toLowerCase().startsWith("document")) {
                this.includeFile = new ScriptExpression(value, this.config);
            }
            else if (name.startsWith("resolvelocal")) {
                if (value.toLowerCase().equals("true")) {
                    this.resolveLocal = true;
                }
            }
            else {
                if (!name.startsWith("language")) {
                    throw new TagException("rsb:include", "Unknown attribute " + name + ".", this.config);
                }
                this.language = value;
            }
        }
        // A language setting needs a non-empty file, because its content is read from that file.
        if (this.language != null && (this.includeFile == null || this.includeFile.toString().equals(""))) {
            throw new TagException("rsb:include", "The file to be included must be specified when language is set.", this.config);
        }
        if (this.resolveLocal && this.language == null && this.includeFile != null) {
            final ScriptNode includedScript = this.loadInclude(null, this.includeFile.toString());
            this.config.getContext().script = includedScript;
        }
    }
    
    @Override
    public void apply(final RequestContext ctx) throws RSBException {
        if (this.language != null) {
            return;
        }
        // The context is reset and tagged with this element's name before the included script
        // runs.
        ctx.reset();
        ctx.setCurrentTag(this.config.tagName);
        final ScriptNode includedScript = this.loadInclude(ctx, this.includeFile.evaluate(ctx));
        if (includedScript != null) {
            // The stack depth is capped at 200, so a chain of files including each other fails
            // here instead of recursing further.
            if (ctx.scope.stack.size() > 200) {
                throw new TagException("rsb:include", "Unable to include file because scripts circular references.", this.config);
            }
            ctx.scope.stack.push(includedScript);
            try {
                includedScript.execute(ctx);
            }
            finally {
                // Popping in finally keeps the stack balanced when the included script throws.
                ctx.scope.stack.pop();
            }
        }
    }
    
    public String getLanguage() {
        return this.language;
    }
    
    public String getContent() throws TagException {
        // Resolved against the base folder with no request context, using the file attribute's
        // text as written rather than evaluated.
        final String path = RsbUtils.resolveFileInContext(null, this.config.settings.baseFolder, this.includeFile.toString());
        if (this.fileCache.containsKey(path)) {
            return (String)this.fileCache.get(path);
        }
        String content = null;
        try {
            content = RsbUtils.readFileText((RSBContext)null, path);
        }
        catch (belvomex.dynamicscrm.RSBException ex) {
            throw new TagException("rsb:include", "Unable to read the file specified in include." + CodedException.messageOf(ex), this.config);
        }
        this.fileCache.put(path, content);
        return content;
    }
    
    private ScriptNode loadInclude(final RequestContext ctx, String path) throws TagException {
        try {
            final String key = path;
            // The cache is checked before any resolution, so a path seen before returns the same
            // parsed script.
            if (this.fileCache.containsKey(key)) {
                final ScriptHandler ifi = (ScriptHandler)this.fileCache.get(key);
                return ifi.scriptNode;
            }
            if (path == null || path.equals("")) {
                return null;
            }
            final String baseFolder = this.config.settings.baseFolder;
            // A path containing '~' is resolved by RsbUtils.resolvePath. Otherwise it is taken
            // relative to the base folder, when one is set.
            if (path.indexOf("~") != -1) {
                path = RsbUtils.resolvePath(ctx, path);
            }
            else if (baseFolder != null) {
                path = RsbUtils.resolveFileInContext(ctx, baseFolder, path);
            }
            String name = path;
            String folder = RsbUtils.parentDirectory(path);
            // With a request context, alias resolution supplies the folder and name. Without one,
            // as when called from the constructor, the folder is the path's parent directory.
            if (ctx != null) {
                final ResolvedPath pair = RsbUtils.resolveWithAlias(ctx, path);
                folder = pair.directory;
                name = pair.path;
            }
            // resolvelocal replaces the folder with the base folder.
            if (this.resolveLocal) {
                folder = baseFolder;
            }
            final ScriptHandler sf = new ScriptHandler(name, folder);
            sf.loadFile();
            // The loaded root is registered with and bound to this tag's element before the
            // handler is cached.
            this.config.registerRoot(sf.rootElement);
            sf.rootElement.bindTo(this.config);
            if (sf == null) {
                return null;
            }
            this.fileCache.put(key, sf);
            return sf.scriptNode;
        }
        catch (final Exception ex) {
            throw new TagException("rsb:include", "Could not include file " + path + ". " + CodedException.messageOf(ex), this.config);
        }
    }
    
    @Override
    public String describe() {
        return "";
    }
}
