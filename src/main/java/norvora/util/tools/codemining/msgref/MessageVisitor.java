package norvora.util.tools.codemining.msgref;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.classpath.MethodDescriptor;
import norvora.util.tools.codemining.client.ClientDescriptor;
import norvora.util.tools.codemining.client.type.PageInterface;
import norvora.util.tools.codemining.xml.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.Opcode;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;
import javassist.expr.MethodCall;
import javassist.expr.NewExpr;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A visitor to detect message constant use from within Norvora classes.
 *
 */
public class MessageVisitor extends ClassTwoPassVisitor {

  /**
   * Default properties locale
   */
  private static final String kDefaultLocale = "en";

  /**
   * Norvora type for message catalog classes
   */
  private static final String kNorvoraMessageCatalogType = "norvora.util.message.MessageCatalog";

  /**
   * Norvora type for entries in message catalog
   */
  private static final String kNorvoraMessageEntryType = "norvora.util.message.CatEntry";
  
  /**
   * Norvora exception creator suffix
   */
  private static final String kExceptionCreatorSuffix = "ExceptionCreator";

  /**
   * For binding a map of the messages and their context data.
   */
  public static final Key<Map<String, MessageEntry>> kMsgListType =
      Key.get(new TypeLiteral<Map<String, MessageEntry>>() {
      });

  /**
   * Map of message catalog classes to their message constant names.
   */
  private final Map<String, Set<String>> messageConstants =
      new HashMap<String, Set<String>>();

  /**
   * Map of message catalog classes to their resource bundle names.
   */
  private final Map<String, String> messageClasses =
      new HashMap<String, String>();

  /**
   * Message constant ID and message text.
   */
  Map<String, String> messageText = new HashMap<String, String>();

  /**
   * Excluded message constants.
   */
  private ExcludedMessages excludedMessages;
  
  /**
   * Validation message instance data.
   */
  private ValidationData validationData;

  /**
   * Number of message constants found.
   */
  private int nMsgConsts = 0;

  /**
   * Number of message references found.
   */
  private int nMsgRefs = 0;

  /**
   * Number of methods containing message references.
   */
  private int nMsgRefMethods = 0;

  /**
   * Referenced message constants.
   */
  private final Set<String> msgRefClasses = new HashSet<String>();

  /**
   * An empty name disables XML output; the name's parent directory also locates the report files.
   */
  private final String xmlFileName;

  /**
   * An empty name disables CSV output.
   */
  private final String csvFileName;

  /**
   * The files are not read here; loading happens in preFirstPass.
   */
  public MessageVisitor(String xmlFileName, String csvFileName,
      String excludedMsgsFileName, String serverDir, String validationInstanceFile) {
    this.xmlFileName = xmlFileName;
    this.csvFileName = csvFileName;
    this.excludedMessages = new ExcludedMessages(excludedMsgsFileName);
    this.validationData = new ValidationData(serverDir, validationInstanceFile);
  }

  @Override
  public void preFirstPass(final String[] args) {
    try {
      this.excludedMessages.load();
    } catch (Exception e) {
      // Load failures are logged and the run continues with whatever was loaded, so the size below
      // may be partial.
      System.err.printf("Error in excluded messages file access, skipping. Stack trace follows:%n");
      e.printStackTrace();
    }
    System.out.printf("%s excluded messages\n", this.excludedMessages.size());
    
    try {
      this.validationData.load();
    } catch (Exception e) {
      System.err.printf("Error in validation data access, skipping. Stack trace follows:%n");
      e.printStackTrace();
    }
    System.out.printf("%s unique validation message instances\n", this.validationData.size());
  }

  @Override
  public void firstPass(final CtClass clazz) {
    try {
      this.loadMessageConstants(clazz);
    } catch (final Exception e) {
      // Rethrown unchecked rather than logged, unlike the pre-pass loads, so a bytecode failure
      // propagates out of the pass.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void secondPass(final CtClass clazz) {
    try {
      this.findMessageRefsInClass(clazz);
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void postFirstPass() {
    System.out.printf("%s message constants found in %s classes\n",
        this.nMsgConsts, this.messageClasses.size());

    System.out.println("Load message strings from properties");
    // Runs after every class has had its first pass and before the second pass, so all message
    // texts exist when references are recorded.
    this.loadMessageStrings();
  }

  private void loadMessageStrings() {

    for (final String msgClass : this.messageConstants.keySet()) {
      final String msgCat = this.messageClasses.get(msgClass);
      final Set<String> constants = this.messageConstants.get(msgClass);

      ResourceBundle props = null;
      try {
        // Uses the JVM default locale; the "en" bundle is only a fallback.
        props = ResourceBundle.getBundle(msgCat);
        this.loadMessageStrings(msgClass, constants, props);
      } catch (final MissingResourceException mre) {
        // Failed to load appropriate properties for the locale
        // try with the default locale.
        final Locale defaultLocale = new Locale(MessageVisitor.kDefaultLocale);
        System.err.printf("Missing %s resource for %s locale, getting resource for the %s locale.\n",
            msgCat, Locale.getDefault().getDisplayName(),
            defaultLocale.getDisplayName(defaultLocale));
        // If the bundle is missing in both locales, no constant of this class gets a messageText
        // entry, and later lookups in addMessageData yield null text.
        try {
          props = ResourceBundle.getBundle(msgCat, defaultLocale);
          this.loadMessageStrings(msgClass, constants, props);
        } catch (final MissingResourceException mre_default) {
          System.err.printf("Missing %s resource for %s locale, skipping. Stack trace follows:%n",
              msgCat, defaultLocale.getDisplayName(defaultLocale));
          mre_default.printStackTrace();
        }
      }
    }
  }

  private void loadMessageStrings(final String msgClass,
      final Set<String> constants, final ResourceBundle props) {

    for (final String constant : constants) {
      // Starts empty so a constant missing in both locales still gets an entry, with empty text.
      String message = "";
      try {
        message = props.getString(constant);
      } catch (final MissingResourceException mre) {
        // Failed to load message for current locale -
        // try to load message for default locale and store that.
        final Locale defaultLocale = new Locale(MessageVisitor.kDefaultLocale);
        System.err.printf("Missing %s.%s resource for %s locale, getting resource for the %s locale.\n",
            msgClass, constant, Locale.getDefault().getDisplayName(),
            defaultLocale.getDisplayName(defaultLocale));

        final String msgCat = this.messageClasses.get(msgClass);
        try {
          final ResourceBundle defaultProps = ResourceBundle.getBundle(msgCat, defaultLocale);
          message = defaultProps.getString(constant);
        } catch (final MissingResourceException mre_default) {
          System.err.printf("Missing %s.%s resource for %s locale, skipping. Stack trace follows:%n",
              msgClass, constant, defaultLocale.getDisplayName(defaultLocale));
          mre_default.printStackTrace();
        }
      }

      // Remove newline characters, commas and quotation marks to preserve the
      // CSV file format.
      message = message.replace("\n", "\\n").replace(",", "").replace("\"", "");
      // The key "class.constant" must match the names built in findMessageRefsInMethod and
      // addMessageData, since those look up text with the same key.
      this.messageText.put(msgClass + "." + constant, message);
    }
  }

  void loadMessageConstants(final CtClass clazz)
      throws CannotCompileException, BadBytecode {

    final String className = clazz.getName();

    // Find class initialization method. Messages constant will all be assigned
    // from within the static initializer if the type is defined.
    final CtConstructor classInitMethod = clazz.getClassInitializer();
    // Without a static initializer the class cannot assign a MessageCatalog, so it is not a
    // catalog.
    if (classInitMethod == null) {
      return;
    }

    // Examine static initializer. If it assigns MessageCatalog then this must
    // be a message catalog class.
    final boolean[] isMessageInit = new boolean[1];
    // The editor never calls replace, so the bytecode is left unchanged; instrument is used here
    // only to walk every new-expression in the static initializer.
    classInitMethod.instrument(new ExprEditor() {

      @Override
      public void edit(final NewExpr e) throws CannotCompileException {
        if (MessageVisitor.kNorvoraMessageCatalogType.equals(e.getClassName())) {
          isMessageInit[0] = true;
        }
      }
    });

    if (!isMessageInit[0]) {
      return;
    }

    // Find the current message catalog. Don't index or analyze message static
    // methods here. Assume that this is already done and indexed as
    // MessageCatalog is a Norvora Type.

    // Get class initializer (static) byte code.
    String catName = null;
    final ClassFile classFile = clazz.getClassFile();
    final CodeIterator ci =
        classFile.getStaticInitializer().getCodeAttribute().iterator();

    while (ci.hasNext()) {
      // Find first LDC in the class initializer (static) byte code. This will
      // be the catalog name.
      int index = ci.next();
      final int opcode = ci.byteAt(index);
      if (opcode == Opcode.LDC) {
        // LDC carries a one-byte constant pool index, so the byte right after the opcode is the
        // index passed to getLdcValue. Only the first LDC in the static initializer is taken as
        // the resource bundle name; if none is found, catName stays null and the class is not
        // recorded as a catalog.
        index = ci.byteAt(index + 1);

        final Object catalogName = classFile.getConstPool().getLdcValue(index);
        catName = String.valueOf(catalogName);
        break;
      }
    }

    if (catName != null) {
      // Recorded even when every CatEntry field is excluded, leaving an empty constant set.
      this.messageClasses.put(className, catName);

      // get the declared fields for the current type
      final CtField[] fields = clazz.getDeclaredFields();
      final Set<String> constants = new HashSet<String>();
      for (CtField field : fields) {
        // If this field is a CatEntry then its probably a message constant.
        final String typeName = Util.sigToClass(field.getSignature());
        // Exclusions are matched on "class.field", the same form used as the message key.
        if (MessageVisitor.kNorvoraMessageEntryType.equals(typeName)
            && !this.excludedMessages.isExcluded(className + "."
                + field.getName())) {
          constants.add(field.getName());
        }
      }

      this.messageConstants.put(className, constants);
      // Counts only constants that were not excluded.
      this.nMsgConsts += constants.size();
    }
  }

  // Find message references in a class
  void findMessageRefsInClass(final CtClass clazz)
      throws CannotCompileException {
    for (CtBehavior method : clazz.getDeclaredBehaviors()) {
      this.findMessageRefsInMethod(clazz, method);
    }
  }

  // Find message references in the current method
  private void findMessageRefsInMethod(final CtClass clazz,
      final CtBehavior method) throws CannotCompileException {

    // One map per method; repeated references to the same constant collapse into one entry.
    final Map<String, MessageEntry> msgList = new HashMap<String, MessageEntry>();
    method.instrument(new ExprEditor() {

      @Override
      public void edit(final FieldAccess f) throws CannotCompileException {
        // If AE references a message catalog CatEntry then analyze.
        if (f.isReader()) {
          String qualifiedMsgField = f.getClassName() + "." + f.getFieldName();

          final Set<String> constants =
              MessageVisitor.this.messageConstants.get(f.getClassName());

          if (constants != null && constants.contains(f.getFieldName())) {
            // The method's long name is the key used to look up validation data.
            MessageVisitor.this.addMessageData(msgList, qualifiedMsgField, method.getLongName());
          }
        }
      }

      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        String qualifiedMsgField = m.getClassName();  
        if (!qualifiedMsgField.endsWith(MessageVisitor.kExceptionCreatorSuffix)) {
          return;
        }

        // Maps the creator class back to its catalog class, e.g. "a.b.impl.FooExceptionCreator"
        // with method "ERR_X" becomes "a.b.Foo.ERR_X". Both replace calls act on every occurrence
        // in the name, not only the last.
        String messageClass = qualifiedMsgField.replace(".impl.", ".")
            .replace(MessageVisitor.kExceptionCreatorSuffix, "");
        qualifiedMsgField = messageClass + "." + m.getMethodName();

        final Set<String> constants = MessageVisitor.this.messageConstants.get(messageClass);
        if (constants != null && constants.contains(m.getMethodName())) {
          MessageVisitor.this.addMessageData(msgList, qualifiedMsgField, method.getLongName());
        }
      }
    });

    // Methods without references get no MESSAGE context; reachableMessages treats that null as "no
    // messages".
    if (!msgList.isEmpty()) {
      final MethodDescriptor md =
          MethodDescriptor.getMethodDescriptor(clazz.getName(),
              method.getName(), method.getSignature());

      md.setContext(MethodDescriptor.ContextType.MESSAGE, msgList);
      this.nMsgRefMethods++;
    }
  }
  
  private void addMessageData(final Map<String, MessageEntry> msgList,
      final String messageConstant, final String method){
    if (this.validationData.containsValidationData(messageConstant, method)){
      for (final ValidationDataEntry entry : this.validationData.getValidationData(messageConstant, method)){  
        // With validation data, one reference can add several entries, each keyed by instance ID.
        // Without it, the entry is keyed by the constant. nMsgRefs is still incremented only once
        // per reference either way.
        msgList.put(entry.getInstanceID(), 
            new MessageEntry(messageConstant, this.messageText.get(messageConstant), entry));
      }  
    } else {
      msgList.put(messageConstant, 
          new MessageEntry(messageConstant, this.messageText.get(messageConstant)));   
    }    
    
    // Holds qualified constant names, so its size is the number of distinct constants referenced.
    this.msgRefClasses.add(messageConstant);
    this.nMsgRefs++;
  }

  @Override
  public void postSecondPass() {
    System.out.printf("%s messages referenced %s times from %s methods\n",
        this.msgRefClasses.size(), this.nMsgRefs,
        this.nMsgRefMethods);

    this.printOutput();
  }

  /**
   * Returns set of messages referenced from the method
   * according to the descriptor.
   * 
   * @param method A reference to a method descriptor.
   * @return Set of messages referenced from the method.
   */
  private static Map<String, MessageEntry> reachableMessages(
      final MethodDescriptor method) {

    final Map<String, MessageEntry> consolidatedMsgSet =
        new HashMap<String, MessageEntry>();
    
    // Union over all reachable methods; an entry with the same key from a later method overwrites
    // the earlier one.
    for (final MethodDescriptor reachableMethod : method.getReachableMethods()) {
      final Map<String, MessageEntry> msgList =
          reachableMethod.getContext(MethodDescriptor.ContextType.MESSAGE);
      if (msgList != null) {
        consolidatedMsgSet.putAll(msgList);
      }
    }
    
    return consolidatedMsgSet;
  }

  private void printOutput() {

    PrintWriter pw = null;
    Document xmlDocument = null;
    Element rootElement = null;

    // Both names empty means no output at all.
    if (xmlFileName.isEmpty() && csvFileName.isEmpty()) {
      return;
    }

    if (!xmlFileName.isEmpty()) {
      try {
        final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        xmlDocument = docBuilder.newDocument();

        rootElement = xmlDocument.createElement("MESSAGE_DATA");
        xmlDocument.appendChild(rootElement);

      } catch (final ParserConfigurationException pce) {
        System.err.printf("XML document creation error:\n");
        pce.printStackTrace();
      }
    }

    if (!csvFileName.isEmpty()) {
      try {
        pw = new PrintWriter(csvFileName);
      } catch (final FileNotFoundException e) {
        System.err.printf("Output file access error %s:\n", csvFileName);
        e.printStackTrace();
      }
    }

    // With client metadata present, the CSV gets only page output; facade data goes to the XML
    // alone, since pw is passed as null.
    if (ClientDescriptor.getMetadataSize() > 0) {
      printFacadeOutput(xmlDocument, rootElement, null);
      printClientOutput(xmlDocument, rootElement, pw);
    } else {
      printFacadeOutput(xmlDocument, rootElement, pw);
    }

    if (pw != null) {
      pw.close();
    }

    if (xmlDocument != null) {
      XMLUtil.serializeDoc(xmlDocument, xmlFileName);
    }
  }

  /**
   * Prints message data output for any:
   * - facades.
   * 
   * @param xmlDocument XML document to append nodes to.
   * @param xmlElement Insert point xml element. 
   * @param pw Print writer for the CSV file.
   */
  public void printFacadeOutput(final Document xmlDocument, 
      final Element xmlElement, final PrintWriter pw) {
    
    Element facadeElement = null;
    Element methodElement = null;
    
    if (xmlDocument != null) { 
      facadeElement = xmlDocument.createElement("FACADE_DATA"); 
      xmlElement.appendChild(facadeElement);
    }
    
    String component = new String();
    final Map<String, Integer> msgRefList = new HashMap<String, Integer>();
    for (final Entry<String, MethodDescriptor> facadeEntry : MethodDescriptor.getMethodDescriptorByType(
        MethodDescriptor.Type.FACADE).entrySet()) {

      final MethodDescriptor method = facadeEntry.getValue();
      final Map<String, MessageEntry> reachableMessages = reachableMessages(method);
      // Each facade method that reaches a message counts one reference to it.
      for (final String msgKey : reachableMessages.keySet()) {
        msgRefList.put(msgKey, msgRefList.containsKey(msgKey) ? msgRefList.get(msgKey) + 1 : 1);
      }

      if (!reachableMessages.isEmpty()) {
        // e.g. "norvora.core.facade.Foo" becomes "core.facade.Foo" and then "core". The name needs a
        // dot after removing "norvora.", or substring(0, -1) throws.
        String classComponent = method.getClassName().replace("norvora.", "");
        classComponent = classComponent.substring(0,
            classComponent.indexOf("."));

        final int pos = method.getClassName().lastIndexOf(".");
        final String facadeName = method.getClassName().substring(pos + 1);
        final String packageName = method.getClassName().substring(0, pos);

        // Print out the new component if it has changed.
        if (!component.equals(classComponent)) {
          component = classComponent;
          
          if (pw != null) {
            pw.printf("%s\n", component);
          }
        }
        
        if (pw != null) {
          pw.printf(",%s.%s\n",
              facadeName,
              method.getMethodName());
        }
        
        // Print out xml data if output required.
        if (xmlDocument != null) {       
          methodElement = xmlDocument.createElement("FACADE_METHOD"); 
          
          methodElement.setAttribute("COMPONENT", classComponent);
          methodElement.setAttribute("PACKAGE", packageName);
          methodElement.setAttribute("FACADE", facadeName);
          methodElement.setAttribute("METHOD", method.getMethodName());
          methodElement.setAttribute("INTERFACE", facadeName + "." + method.getMethodName());
          
          facadeElement.appendChild(methodElement);         
        }  
        
        printMessageOutput(method, xmlDocument, methodElement, pw);
      }
    }
    
    PrintWriter pwReport = null;
    try {
      // The report is written to the parent directory of the XML output file, or of the CSV one
      // when there is no XML.
      pwReport = new PrintWriter(new File(new File(xmlFileName.isEmpty() ? csvFileName
          : xmlFileName).getParentFile(), "MessageRefCountReport.csv"));
    } catch (final FileNotFoundException e) {
      System.err.printf("Output file access error %s:\n", "Message Reference Count Report");
      e.printStackTrace();
    }

    if (pwReport != null) {
      for (final Entry<String, Integer> entry : msgRefList.entrySet()) { 
        pwReport.printf("%s, %d\n", entry.getKey(), entry.getValue());
      }
      pwReport.close();
    }
  }

  /**
   * Prints message data output for any:
   * - UIM pages.
   * - Client interfaces and their message references
   * - and any related messages.
   * 
   * @param xmlDocument XML document to append nodes to.
   * @param xmlElement Insert point xml element.
   * @param pw Print writer for the CSV file.
   */
  public void printClientOutput(final Document xmlDocument, final Element xmlElement,
      final PrintWriter pw) {

    PrintWriter pwReport = null;
    try {
      pwReport = new PrintWriter(new File(new File(xmlFileName.isEmpty() ? csvFileName
          : xmlFileName).getParentFile(), "MessageReport.csv"));
    } catch (final FileNotFoundException e) {
      System.err.printf("Output file access error %s:\n", "Report");
      e.printStackTrace();
    }
    
    // With neither output name set, nothing below is written.
    if (xmlFileName.isEmpty() && csvFileName.isEmpty()) {
      return;
    }

    Element facadeElement = null;
    Element uiElement = null;
    Element pageElement = null;
    
    if (xmlDocument != null) { 
      uiElement = xmlDocument.createElement("SCREEN_DATA"); 
      xmlElement.appendChild(uiElement);
    }
    
    // Sorted first so the component header check below sees pages in sorted order.
    ClientDescriptor.sort();

    final Map<String, MethodDescriptor> facadeList =
        MethodDescriptor.getMethodDescriptorByType(MethodDescriptor.Type.FACADE);

    // Print messages referenced from every message referencing interface.
    // Do this for every page.
    String component = new String();
    for (final ClientDescriptor clientDescriptor : ClientDescriptor.getMetadata()) {
      int messageCount = 0;
      boolean messageRefInd = false;
      
      // First scan only decides whether any interface on the page reaches a message, so pages with
      // none are skipped entirely.
      for (final Entry<String, PageInterface> intf : clientDescriptor.getInterfaces().entrySet()) {
        final MethodDescriptor method =
            facadeList.get(intf.getValue().getOperationName());
        
        if (method == null || reachableMessages(method).isEmpty()){
          continue;
        }
        messageRefInd = true;
        break;
      }
      
      // Don't print pages that don't have messages references.
      if (!messageRefInd){
        continue;
      }
      
      final String metadataPath = clientDescriptor.getMetadataPath();
      // Get component information (from the metadata section !)
      String metadataComponent = new String();
      // Only paths containing kComponentsPath yield a component; the folder
      // name right after that marker is kept. Any other path leaves the component empty.
      if (metadataPath.contains(Util.kComponentsPath)) {
        metadataComponent =
            metadataPath.substring(metadataPath.indexOf(Util.kComponentsPath)
                + Util.kComponentPathLength);
        metadataComponent =
            metadataComponent.substring(0, metadataComponent.indexOf(File.separator));
      }
      
      final boolean printComponentInd = !component.equals(metadataComponent);
      component = metadataComponent;
      
      // Print out the new component if it has changed.
      if (pw != null) {
        if (printComponentInd) {
          component = metadataComponent;
          pw.printf("%s\n", component);
        }
        pw.printf(",%s\n", clientDescriptor.getMetadataName());
      }
      
      // Print data to the xml output file.
      if (xmlDocument != null) {
          final String pageID = clientDescriptor.getPageID();
          pageElement = xmlDocument.createElement("PAGE"); 

          pageElement.setAttribute("PAGE_ID", pageID);
          pageElement.setAttribute("FILE_NAME", clientDescriptor.getMetadataPath());
          pageElement.setAttribute("COMPONENT", clientDescriptor.getComponent());          
          if (clientDescriptor.isJSPScriptlet()){
            pageElement.setAttribute("CONTAINS_JSP_SCRIPTLET", String.valueOf(true));
          }
          if (clientDescriptor.isURISource()){
            pageElement.setAttribute("CONTAINS_URI_SOURCE", String.valueOf(true));
          }

          final String pageTitle = clientDescriptor.getPageTitle();
          // PAGE_TITLE is set only when the page has a title.
          if (!pageTitle.isEmpty()) {
            pageElement.setAttribute("PAGE_TITLE", clientDescriptor.getPageTitleLabel());
          }

          uiElement.appendChild(pageElement); 
      }
      
      for (final Entry<String, PageInterface> intf : clientDescriptor.getInterfaces().entrySet()) {
        final MethodDescriptor method =
            facadeList.get(intf.getValue().getOperationName());

        if (method == null) {
          continue;
        }

        // Only print out interfaces that reference messages
        // Dont print out blank page interfaces.
        if (!reachableMessages(method).isEmpty()) {
          
          if (pw != null) {
            pw.printf(",,%s.%s\n",
              method.getClassName(),
              method.getMethodName());
          }
          
          if (xmlDocument != null) {
            facadeElement = xmlDocument.createElement("FACADE"); 

            facadeElement.setAttribute("INTERFACE", intf.getValue().getOperationName());
            facadeElement.setAttribute("COMPONENT", method.getComponent());
            
            String phase = intf.getValue().getPhase();
            // An interface with no phase is reported as DISPLAY.
            if(phase.isEmpty()){
              phase = "DISPLAY"; 
            }
            facadeElement.setAttribute("PHASE", phase);

            pageElement.appendChild(facadeElement);  
            
            // XML message nodes go under FACADE, while the CSV rows are written by the loop below
            // with one more leading column than printMessageOutput uses.
            printMessageOutput(method, xmlDocument, facadeElement, null);
          }
          
          for (final Entry<String, MessageEntry> entry : MessageVisitor.reachableMessages(
              method).entrySet()) {
            
            if (pw != null) {
              final MessageEntry msg = entry.getValue();
              pw.printf(",,,%s,%s,%b,%b\n",
                  msg.getConstant(),
                  msg.getText(),
                  msg.getConfigurableInd(),
                  msg.getEnabledInd());
            }
          }
        }
        
        // Summed per interface, so a message reachable from two interfaces on the page is counted
        // twice. Pages above 15 are listed in the report.
        messageCount += reachableMessages(method).size();
      }
      
      if(messageCount > 15 && pwReport != null){
        pwReport.printf("%s, %d\n", clientDescriptor.getPageID(), messageCount);
      }
      
    }
    
    if (pwReport != null) {
      pwReport.close();
    }
  }

  public void printMessageOutput(final MethodDescriptor method, final Document xmlDocument, 
      final Element xmlMethodElement, final PrintWriter pw) {
    
    Element messageElement;
    Element xmlMessageConst;
    Element xmlMessageText;
    Element xmlConfigurable;
    Element xmlEnabled;
    
    final Map<String, MessageEntry> reachableMessages = reachableMessages(method);
    
    // Unique specific message references
    for (final Entry<String, MessageEntry> entry : reachableMessages.entrySet()) {
      final MessageEntry msg = entry.getValue();
      
      // Print out csv data if the current method has message references.
      if (pw != null) {  
        // Two leading commas place message rows one column under the facade method row.
        pw.printf(",,%s,%s,%b,%b\n",
            msg.getConstant(),
            msg.getText(),
            msg.getConfigurableInd(),
            msg.getEnabledInd());
      }
      
      // Print out xml data if the current method has message references.
      if (xmlDocument != null) { 
        // xmlMethodElement must be non-null whenever xmlDocument is non-null.
        messageElement = xmlDocument.createElement("MESSAGE");   
        messageElement.setAttribute("CATALOG", getCatalog(msg.getConstant()));
        xmlMethodElement.appendChild(messageElement);
        
        xmlMessageConst = xmlDocument.createElement("MESSAGE_CONSTANT"); 
        xmlMessageConst.appendChild(xmlDocument.createTextNode(msg.getConstant()));  
        
        xmlMessageText = xmlDocument.createElement("MESSAGE_TEXT"); 
        xmlMessageText.appendChild(xmlDocument.createTextNode(msg.getText())); 
        
        xmlConfigurable = xmlDocument.createElement("CONFIGURABLE"); 
        // CONFIGURABLE is written as Yes/No, while ENABLED is written as "true"/"false".
        if(msg.getConfigurableInd()){
          xmlConfigurable.appendChild(xmlDocument.createTextNode("Yes"));
        } else {
          xmlConfigurable.appendChild(xmlDocument.createTextNode("No"));
        }

        xmlEnabled = xmlDocument.createElement("ENABLED"); 
        xmlEnabled.appendChild(xmlDocument.createTextNode(String.valueOf(msg.getEnabledInd())));
        
        messageElement.appendChild(xmlMessageConst);
        messageElement.appendChild(xmlMessageText);
        messageElement.appendChild(xmlConfigurable);
        messageElement.appendChild(xmlEnabled);  
        
        // Only entries created from validation data carry a non-empty instance ID; getInstanceID
        // must not return null here.
        if(!msg.getInstanceID().isEmpty()){
          Element xmlMessageInstance = xmlDocument.createElement("MESSAGE_INSTANCE"); 
          xmlMessageInstance.appendChild(xmlDocument.createTextNode(msg.getInstanceID()));    
          messageElement.appendChild(xmlMessageInstance);
        }
      }
    }
  }

  private String getCatalog(final String constant){
    
    // Strips the constant name to get the catalog class, e.g. "a.b.Cat.ERR" gives "a.b.Cat". That
    // class must be in messageClasses, or messageClass is null. The last segment of its bundle
    // name is returned.
    final String messageClass = this.messageClasses.get(constant.substring(0, constant.lastIndexOf(".")));
    
    return messageClass.substring(messageClass.lastIndexOf(".") + 1);
  }
}
