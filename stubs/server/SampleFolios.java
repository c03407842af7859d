/*
 * Part of the local stand-in server (see LocalServer): reads the folder of sample folios that the
 * server is given, on each request, and computes from it what the fulfillment server serves: the
 * folio-level fields, the articles with their part fields, and each article's zip with its MD5.
 *
 * Layout of the folder:
 *   <folioId>/folio.xml                the folio-level fields in the issue-list format (a <folio>
 *                                      element, see DistributionXmlParser), and an <articles> list
 *                                      that gives the article order and each article's own list
 *                                      fields (downloadPriority ..., or an md5 that overrides the
 *                                      zip's own); id and downloadSize are added
 *   <folioId>/preview_portrait.png     the cover previews (preview_landscape.png likewise)
 *   <folioId>/articles/<articleId>/    the article's files: its Folio.xml (see FolioXmlReader) and
 *                                      its assets; the article's zip holds exactly these files
 * A folder without folio.xml is no folio; an article folder without Folio.xml is no article.
 */
package server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

final class SampleFolios
{
    static final String FOLIO_FILE = "folio.xml";
    static final String ARTICLES_DIR = "articles";
    static final String ARTICLE_MANIFEST = "Folio.xml";

    /** The article fields that the metadata answer takes from each article's Folio.xml. */
    private static final List<String> ARTICLE_TEXT_FIELDS = Arrays.asList("title", "description", "author", "kicker",
            "hasPhoto", "hasVideo", "hasAudio", "hasSlideshow", "isAdvertisement", "hideFromToc", "lastUpdated");

    /** Every zip entry gets this time, so that the same files always give the same bytes. */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2014, 1, 1, 0, 0);

    private final File _dir;
    /** The zips built so far, by article folder; one is rebuilt when its folder's files change. */
    private final Map<String, Part> _parts = new HashMap<String, Part>();

    SampleFolios(File dir)
    {
        _dir = dir;
    }

    /**
     * @return the newest modification time of the folder and of everything in it
     */
    long lastModified()
    {
        return newest(_dir);
    }

    private static long newest(File file)
    {
        long time = file.lastModified();
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                time = Math.max(time, newest(child));
            }
        }
        return time;
    }

    /**
     * @return every folio of the folder, in the order of the folder names
     */
    List<Folio> readAll() throws IOException
    {
        List<Folio> folios = new ArrayList<Folio>();
        for (File dir : sortedChildren(_dir))
        {
            if (new File(dir, FOLIO_FILE).isFile())
            {
                folios.add(readFolio(dir));
            }
        }
        return folios;
    }

    /**
     * @return the folio of that id, or null if the folder has none
     */
    Folio read(String id) throws IOException
    {
        if (id.isEmpty() || id.startsWith("."))
        {
            return null;
        }
        File dir = new File(_dir, id);
        return new File(dir, FOLIO_FILE).isFile() ? readFolio(dir) : null;
    }

    private Folio readFolio(File dir) throws IOException
    {
        Folio folio = new Folio();
        folio.id = dir.getName();
        folio.dir = dir;
        Map<String, Map<String, String>> listed = new LinkedHashMap<String, Map<String, String>>();
        for (Element child : children(parse(new File(dir, FOLIO_FILE))))
        {
            String name = child.getTagName();
            if (name.equals("articles"))
            {
                for (Element entry : children(child))
                {
                    Map<String, String> fields = fields(entry);
                    String id = fields.remove("id");
                    if (id != null)
                    {
                        listed.put(id, fields);
                    }
                }
            }
            else if (!name.equals("id") && !name.equals("downloadSize"))
            {
                folio.fields.put(name, child.getTextContent().trim());
            }
        }
        if (!folio.fields.containsKey("serverVersion"))
        {
            folio.fields.put("serverVersion", "1");
        }

        // The listed articles first, in their order; any other article folder follows by name.
        List<String> ids = new ArrayList<String>(listed.keySet());
        for (File articleDir : sortedChildren(new File(dir, ARTICLES_DIR)))
        {
            if (!ids.contains(articleDir.getName()))
            {
                ids.add(articleDir.getName());
            }
        }
        for (String id : ids)
        {
            File articleDir = new File(new File(dir, ARTICLES_DIR), id);
            if (new File(articleDir, ARTICLE_MANIFEST).isFile())
            {
                Map<String, String> fields = listed.get(id);
                folio.articles.add(readArticle(articleDir, fields != null ? fields : new LinkedHashMap<String, String>()));
            }
        }
        return folio;
    }

    private Article readArticle(File dir, Map<String, String> listFields) throws IOException
    {
        Article article = new Article();
        article.id = dir.getName();
        article.listFields = listFields;
        boolean portrait = false;
        boolean landscape = false;
        for (Element child : children(parse(new File(dir, ARTICLE_MANIFEST))))
        {
            String name = child.getTagName();
            if (name.equals("portrait"))
            {
                portrait = true;
            }
            else if (name.equals("landscape"))
            {
                landscape = true;
            }
            else if (ARTICLE_TEXT_FIELDS.contains(name))
            {
                article.texts.put(name, child.getTextContent().trim());
            }
        }
        article.orientations = portrait && landscape ? "both" : portrait ? "portrait" : landscape ? "landscape" : null;
        article.part = part(dir);
        return article;
    }

    /**
     * @return the article folder's zip: Folio.xml first, then the other files by path, each entry
     *         with the same fixed time; built again only when a file of the folder has changed
     */
    private Part part(File dir) throws IOException
    {
        List<String> paths = new ArrayList<String>();
        listFiles(dir, "", paths);
        Collections.sort(paths);
        paths.remove(ARTICLE_MANIFEST);
        paths.add(0, ARTICLE_MANIFEST);

        StringBuilder signature = new StringBuilder();
        for (String path : paths)
        {
            File file = new File(dir, path);
            signature.append(path).append(':').append(file.length()).append(':').append(file.lastModified()).append('\n');
        }
        String key = dir.getAbsolutePath();
        synchronized (_parts)
        {
            Part cached = _parts.get(key);
            if (cached != null && cached.signature.equals(signature.toString()))
            {
                return cached;
            }
        }

        Part part = new Part();
        part.signature = signature.toString();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String path : paths)
        {
            byte[] content = Files.readAllBytes(new File(dir, path).toPath());
            ZipEntry entry = new ZipEntry(path);
            entry.setTimeLocal(ENTRY_TIME);
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
            part.uncompressedSize += content.length;
        }
        zip.close();
        part.zip = bytes.toByteArray();
        part.md5 = md5(part.zip);
        synchronized (_parts)
        {
            _parts.put(key, part);
        }
        return part;
    }

    private static void listFiles(File dir, String prefix, List<String> paths)
    {
        for (File file : sortedChildren(dir))
        {
            if (file.isDirectory())
            {
                listFiles(file, prefix + file.getName() + "/", paths);
            }
            else
            {
                paths.add(prefix + file.getName());
            }
        }
    }

    private static List<File> sortedChildren(File dir)
    {
        File[] children = dir.listFiles();
        List<File> list = children == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(children));
        Collections.sort(list);
        return list;
    }

    private static String md5(byte[] bytes)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses an XML document with the JDK's own parser.
     */
    static Document parse(File file) throws IOException
    {
        InputStream in = Files.newInputStream(file.toPath());
        try
        {
            return parse(in);
        }
        finally
        {
            in.close();
        }
    }

    static Document parse(InputStream in) throws IOException
    {
        try
        {
            return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in);
        }
        catch (ParserConfigurationException e)
        {
            throw new IOException(e);
        }
        catch (SAXException e)
        {
            throw new IOException("Not well-formed XML: " + e.getMessage(), e);
        }
    }

    /**
     * @return the child elements of the document's root or of an element
     */
    static List<Element> children(Node node)
    {
        if (node instanceof Document)
        {
            node = ((Document) node).getDocumentElement();
        }
        List<Element> elements = new ArrayList<Element>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    private static Map<String, String> fields(Element element)
    {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Element child : children(element))
        {
            fields.put(child.getTagName(), child.getTextContent().trim());
        }
        return fields;
    }

    /**
     * Appends &lt;name&gt;value&lt;/name&gt;, the value escaped.
     */
    static void element(StringBuilder xml, String name, String value)
    {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
    }

    static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * One sample folio.
     */
    static final class Folio
    {
        String id;
        File dir;
        /** The folio-level fields of folio.xml, in their order, without id and downloadSize. */
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        final List<Article> articles = new ArrayList<Article>();

        boolean isFree()
        {
            return "true".equalsIgnoreCase(fields.get("isFree"));
        }

        long downloadSize()
        {
            long size = 0;
            for (Article article : articles)
            {
                size += article.part.zip.length;
            }
            return size;
        }

        Article article(String id)
        {
            for (Article article : articles)
            {
                if (article.id.equals(id))
                {
                    return article;
                }
            }
            return null;
        }

        /**
         * Appends the folio-level fields: id, those of folio.xml, and downloadSize.
         */
        void appendFields(StringBuilder xml)
        {
            element(xml, "id", id);
            for (Map.Entry<String, String> field : fields.entrySet())
            {
                element(xml, field.getKey(), field.getValue());
            }
            element(xml, "downloadSize", Long.toString(downloadSize()));
        }

        /**
         * The manifest: the folio-level fields, the default section and each article's part fields.
         */
        String manifestXml()
        {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<folio>\n");
            appendFields(xml);
            xml.append("<sections>\n<section>\n");
            element(xml, "name", "");
            element(xml, "serverVersion", "1");
            xml.append("</section>\n</sections>\n<articles>\n");
            for (int index = 0; index < articles.size(); index++)
            {
                Article article = articles.get(index);
                Map<String, String> fields = new LinkedHashMap<String, String>(article.listFields);
                fields.putIfAbsent("serverVersion", "1");
                fields.putIfAbsent("section", "");
                fields.put("serverId", article.id);
                fields.put("downloadSize", Long.toString(article.part.zip.length));
                fields.put("uncompressedSize", Long.toString(article.part.uncompressedSize));
                fields.putIfAbsent("md5", article.part.md5);
                fields.put("index", Integer.toString(index));
                if (article.orientations != null)
                {
                    fields.put("orientations", article.orientations);
                }
                xml.append("<article>\n");
                element(xml, "id", article.id);
                for (Map.Entry<String, String> field : fields.entrySet())
                {
                    element(xml, field.getKey(), field.getValue());
                }
                xml.append("</article>\n");
            }
            return xml.append("</articles>\n</folio>\n").toString();
        }

        /**
         * The article metadata: each article's texts from its Folio.xml.
         */
        String metadataXml()
        {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<folio>\n");
            element(xml, "id", id);
            xml.append("<articles>\n");
            for (Article article : articles)
            {
                xml.append("<article>\n");
                element(xml, "id", article.id);
                for (Map.Entry<String, String> text : article.texts.entrySet())
                {
                    element(xml, text.getKey(), text.getValue());
                }
                xml.append("</article>\n");
            }
            return xml.append("</articles>\n</folio>\n").toString();
        }
    }

    /**
     * One article of a sample folio.
     */
    static final class Article
    {
        String id;
        /** The article's fields from folio.xml's articles list, without id. */
        Map<String, String> listFields;
        /** The metadata texts of its Folio.xml. */
        final Map<String, String> texts = new LinkedHashMap<String, String>();
        /** "portrait", "landscape", "both", or null if its Folio.xml has neither. */
        String orientations;
        Part part;
    }

    /**
     * An article folder's zip.
     */
    static final class Part
    {
        String signature;
        byte[] zip;
        String md5;
        long uncompressedSize;
    }
}
