// Stand-in for the host platform's class: a catalogue of formula functions, read from an XML file whose elements carry
// the attributes name (or Id) and class (or ClassName); element FunctionGroup starts a group.
package kd.bos.entity.function;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FunctionTypes {
    private final List<Object> functionGroups = new ArrayList<>();
    private final List<Object> functionTypes = new ArrayList<>();

    public static FunctionTypes get(URL url, boolean withDesc) {
        FunctionTypes types = new FunctionTypes();
        if (url == null) {
            return types;
        }
        try (InputStream in = url.openStream()) {
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                String cls = e.hasAttribute("class") ? e.getAttribute("class") : e.getAttribute("ClassName");
                String name = e.hasAttribute("name") ? e.getAttribute("name") : e.getAttribute("Id");
                if ("FunctionGroup".equals(e.getTagName())) {
                    types.functionGroups.add(name);
                } else if (!cls.isEmpty()) {
                    types.functionTypes.add(new String[] {name, cls});
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + url, e);
        }
        return types;
    }

    /** The catalogue as XML: a Function element (name, class) per function. */
    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (Object type : types.getFunctionTypes()) {
            Object[] item = type instanceof Object[] ? (Object[]) type : new Object[] {type, ""};
            xml.append("<Function name=\"").append(item[0]).append("\" class=\"").append(item.length > 1 ? item[1] : "")
                .append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }

    public List<Object> getFunctionGroups() {
        return functionGroups;
    }

    /** Each item is {name, class name}. */
    public List<Object> getFunctionTypes() {
        return functionTypes;
    }
}
