/*
 * A Tika body handler that, while passing every SAX event on to BodyContentHandler, also collects
 * text into a map of name to category to text. Elements that HtmlMapper accepts set the current
 * name and category from data-name and data-category and restart the text buffer. Text is gathered
 * while a category is set. Closing an accepted element stores the text and clears the category.
 * After parsing, callers read the map through getNameList and getCategoryContent.
 */
package norvora.util.tools.search.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for the XHTML elements for extracting the content.
 */
public class ContentHandler extends BodyContentHandler {

  /**
   * contentName is never cleared, so accepted elements without data-name file their text under the
   * last name seen.
   */
  String contentName = null;
  String contentCategory = null;
  String content = null;

  // data structure to store document name, category and content
  private Map<String, Map<String, String>> contentList = new HashMap<>();

  public ContentHandler(final int writeLimit) {
    super(writeLimit);
  }

  @Override
  public void startElement( final String uri, final String localName, final String name, final Attributes atts) throws SAXException {

    if (HtmlMapper.isSafeElement(localName)) {
      final String categoryAttr = atts.getValue("data-category");
      if (categoryAttr != null) {
        this.contentCategory = categoryAttr;
      }

      if (atts.getValue("data-name") != null) {
        this.contentName = atts.getValue("data-name");
      }

      // An accepted child inside a categorized element restarts the buffer, and its end tag stores
      // the text and clears the category. Text before the child is therefore dropped.
      this.content = new String();

    }

    super.startElement(uri, localName, name, atts);
  }

  @Override
  public void endElement(final String uri, final String localName, final String name) throws SAXException {

    if (HtmlMapper.isSafeElement(localName) && this.contentName != null
        && this.contentCategory != null && !this.content.isEmpty()) {
      addNameCategoryContent(this.contentName, this.contentCategory,
          this.content);
      this.contentCategory = null;
    }

    super.endElement(uri, localName, name);
  }

  @Override
  public void characters(final char ch[], final int start, final int length) throws SAXException {

    // Text is appended while a category is set, including text from elements that are not
    // accepted.
    if (this.contentCategory != null) {
      this.content += new String(ch, start, length);
    }

    super.characters(ch, start, length);
  }

  private void addNameCategoryContent( final String name, final String category, final String content) {
    Map<String, String> categoryList = new HashMap<>();

    if (this.contentList.containsKey(name)) {
      categoryList = this.contentList.get(name);

    }

    addCategoryContent(categoryList, category, content);
    this.contentList.put(name, categoryList);

  }

  /**
   * A repeated category for the same name is joined with ";", so "x" and then "y" become "x;y".
   */
  private void addCategoryContent( final Map<String, String> categoryList, final String category, String content) {
    if (categoryList.containsKey(category)) {
      content = categoryList.get(category) + ";" + content;
      categoryList.remove(category);
    }

    categoryList.put(category, content);

  }

  /**
   * Returns the handler's own inner map, or null for an unknown name.
   */
  public Map<String, String> getCategoryContent(final String name) {
    return this.contentList.get(name);
  }

  public Set<String> getNameList()
  {
    return this.contentList.keySet();
  }

}
