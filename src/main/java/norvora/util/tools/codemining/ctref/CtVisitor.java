/*
 * Finds where code compares a constant of a code table class with String.equals, and reports which
 * tables are used and by which methods. The first pass marks a class as a code table when its only
 * declared method is getDefaultCode and every field is public static final String, one of them
 * named TABLENAME. It also records the name of the table's impl entry class. The second pass walks
 * the bytecode of every other class and holds a pending table reference from a GETSTATIC until the
 * next invoke or branch. postSecondPass prints totals and writes the CSV and XML output.
 */
package norvora.util.tools.codemining.ctref;

import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.msgref.Util;
import norvora.util.tools.codemining.xml.XMLUtil;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Opcode;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CtVisitor extends ClassTwoPassVisitor {
  private static final String kTN = "TABLENAME";
  private static final String kDC = "DEFAULTCODE";
  private static final String kGetDC = "getDefaultCode";
  private static final String kString = String.class.getName();
  private static final String kEquals = "equals";

  // Invoke and branch opcodes that end a pending code table field reference
  private static final int[] kResetCodes = new int[] { Opcode.INVOKEINTERFACE,
          Opcode.INVOKESPECIAL, Opcode.INVOKESTATIC, Opcode.INVOKEVIRTUAL,
          Opcode.IF_ACMPEQ, Opcode.IF_ACMPNE, Opcode.IF_ICMPEQ, Opcode.IF_ICMPGE,
          Opcode.IF_ICMPGT, Opcode.IF_ICMPLE, Opcode.IF_ICMPLT, Opcode.IF_ICMPNE,
          Opcode.IFEQ, Opcode.IFGE, Opcode.IFGT, Opcode.IFLE, Opcode.IFLT,
          Opcode.IFNE, Opcode.IFNONNULL, Opcode.IFNULL, Opcode.LOOKUPSWITCH,
          Opcode.TABLESWITCH, Opcode.GOTO, Opcode.GOTO_W };

  /**
   * Total String.equals matches across all scanned methods.
   */
  int nCtRefs = 0;
  /**
   * Number of methods with at least one match; postSecondPass prints both counters.
   */
  int nCtRefMethods = 0;

  /**
   * Fully qualified names of the code table classes found in the first pass.
   */
  private final Set<String> ctClasses = new HashSet<String>();
  private final Map<String, Integer> ctNumEntries = new HashMap<String, Integer>();
  /**
   * Maps each impl entry class name to its code table class, so a constant read through either
   * class resolves to the same table.
   */
  private final Map<String, String> piClasses = new HashMap<String, String>();
  /**
   * TreeMap keeps the output sorted by table name; each value holds the long names of the methods
   * that use that table.
   */
  private final Map<String, Set<String>> ctRefClasses = new TreeMap<String, Set<String>>();

  private final String outputXMLPath;
  private final String outputCSVPath;

  /**
   * Either path may be empty to skip that output; neither may be null, since postSecondPass calls
   * isEmpty on both.
   */
  public CtVisitor(final String xmlOutput, final String csvOutput) {
    super();
    outputXMLPath = xmlOutput;
    outputCSVPath = csvOutput;
  }

  @Override
  public void firstPass(final CtClass clazz) {
    try {
      // Returns -1 for a non-table class; otherwise the field count, which is at least 1 because
      // TABLENAME is required.
      final int numFields = isCodeTableClass(clazz);
      if (numFields >= 0) {
        final String className = clazz.getName();
        ctClasses.add(className);
        ctNumEntries.put(className, numFields);

        // The entry class name is derived from the table name, for example a.b.Colors gives
        // a.b.impl.ColorsEntry, because substring(pos) keeps the leading dot.
        final int pos = className.lastIndexOf('.');
        final String piCtName = className.substring(0, pos)
                + ".impl" + className.substring(pos) + "Entry";
        piClasses.put(piCtName, className);
      }
    } catch (final Exception e) {
      // Javassist's checked exceptions are wrapped here; the caller in FindCTRefs reports the
      // class and skips it.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void postFirstPass() {
    System.out.printf("%s code table classes\n", ctClasses.size());
  }

  @Override
  public void secondPass(final CtClass clazz) {
    final String className = clazz.getName();
    if (ctClasses.contains(className) || piClasses.containsKey(className)) {
      // Skip code table classes and their entry classes
      return;
    }
    try {
      findCtRefsInClass(clazz);
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Example: a class with only getDefaultCode and the fields TABLENAME, DEFAULTCODE and RED, all
   * public static final String, returns 3. A second method, or one non-String field, returns -1.
   */
  private int isCodeTableClass(final CtClass clazz)
    throws CannotCompileException, BadBytecode {
    boolean isCt = false;
    int numFields = 0;

    final CtMethod[] methods = clazz.getDeclaredMethods();
    if (methods.length == 1
            && kGetDC.equals(methods[0].getName())) {
      isCt = true;
      boolean foundTableName = false;
      for (final CtField field : clazz.getDeclaredFields()) {
        if (kTN.equals(field.getName())) {
          foundTableName = true;
        }
        final String typeName = Util.sigToClass(field.getSignature());
        final int mod = field.getModifiers();
        // Once isCt is false it stays false, but numFields still counts every field.
        isCt = isCt && Modifier.isPublic(mod) && Modifier.isStatic(mod)
                && Modifier.isFinal(mod) && kString.equals(typeName);
        ++numFields;
      }
      isCt = isCt && foundTableName;
    }
    return isCt ? numFields : -1;
  }

  void findCtRefsInClass(final CtClass clazz)
    throws CannotCompileException, BadBytecode {

    // Declared behaviors include constructors as well as methods, so references in constructors
    // are found too.
    for (final CtBehavior method : clazz.getDeclaredBehaviors()) {
      findCtRefsInMethod(clazz, method);
    }
  }

  private void findCtRefsInMethod(final CtClass clazz,
    final CtBehavior method)
    throws CannotCompileException, BadBytecode {
    // The constant pool belongs to the class and is shared by all of its methods.
    final ConstPool constPool = clazz.getClassFile().getConstPool();
    final CodeAttribute codeAttribute = method.getMethodInfo()
            .getCodeAttribute();
    if (codeAttribute == null) {
      return; // abstract or native
    }
    final CodeIterator ci = codeAttribute.iterator();

    // Holds the table of the last GETSTATIC of a code entry; null means no reference is pending.
    String refdClass = null;
    // This snapshot lets the method tell at the end whether it added any matches.
    final int initialRefs = nCtRefs;

    while (ci.hasNext()) {
      final int index = ci.next();
      final int opcode = ci.byteAt(index);

      if (opcode == Opcode.GETSTATIC) {
        // The GETSTATIC operand is a two-byte constant pool index of the field reference.
        final int cpIndex = ci.u16bitAt(index + 1);
        final String fClass = constPool.getFieldrefClassName(cpIndex);
        // A field read through the entry class maps to its table; otherwise the class itself must
        // be a table. Any other GETSTATIC clears the pending reference.
        refdClass = piClasses.get(fClass);
        if (refdClass == null && ctClasses.contains(fClass)) {
          refdClass = fClass;
        }
        if (refdClass != null) {
          final String fField = constPool.getFieldrefName(cpIndex);
          if (fField.equals(kTN) || fField.equals(kDC)) {
            refdClass = null; // Not a code entry
          }
        }
        continue;
      } else if (refdClass != null) {
        // Any INVOKEVIRTUAL ends the pending reference, but only String.equals counts. Both
        // RED.equals(x) (GETSTATIC, ALOAD, INVOKEVIRTUAL) and x.equals(RED) (ALOAD, GETSTATIC,
        // INVOKEVIRTUAL) are counted.
        if (opcode == Opcode.INVOKEVIRTUAL) {
          final int cpIndex = ci.u16bitAt(index + 1);
          final String fClass = constPool.getMethodrefClassName(cpIndex);
          final String fMethod = constPool.getMethodrefName(cpIndex);
          if (fClass.equals(kString) && fMethod.equals(kEquals)) {

            if (ctRefClasses.containsKey(refdClass)) {
              // The long name includes the parameter types, so overloads are listed separately.
              ctRefClasses.get(refdClass).add(method.getLongName());
            } else {
              ctRefClasses.put(refdClass, new HashSet<String>() {
                {
                  add(method.getLongName());
                }
              });
            }
            nCtRefs++;
          }
          refdClass = null; // reset state
          continue;
        } else {
          // Loads and other opcodes not in kResetCodes leave the reference pending.
          for (final int resetCode : kResetCodes) {
            if (opcode == resetCode) {
              refdClass = null; // reset state;
              break;
            }
          }
        }
      }

    }

    // The method is counted once, however many matches it has.
    if (nCtRefs != initialRefs) {
      ++nCtRefMethods;
    }
  }

  @Override
  public void postSecondPass() {
    PrintWriter pw = null;
    Document xmlDocument = null;
    Element rootElement = null;

    // The totals are always printed, even when no output file is requested.
    System.out.printf("%s of %s code table classes referenced %s times from %s methods\n",
            ctRefClasses.size(), ctClasses.size(), nCtRefs, nCtRefMethods);

    if (outputCSVPath.isEmpty() && outputXMLPath.isEmpty()) {
      return;
    }

    if (!outputCSVPath.isEmpty()) {
      try {
        // If the CSV file cannot be opened, the error is printed and pw stays null, so only the
        // CSV output is skipped.
        pw = new PrintWriter(outputCSVPath);
      } catch (final FileNotFoundException e) {
        System.err.printf("Output file access error %s:\n", outputCSVPath);
        e.printStackTrace();
      }
    }

    if (!outputXMLPath.isEmpty()) {
      try {
        final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        xmlDocument = docBuilder.newDocument();
        rootElement = xmlDocument.createElement("CODETABLE_DATA");
        xmlDocument.appendChild(rootElement);
      } catch (final ParserConfigurationException pce) {
        System.err.printf("XML document creation error:\n");
        pce.printStackTrace();
      }

    }

    // printOutput accepts a null pw or a null document and writes only the outputs that exist.
    printOutput(xmlDocument, rootElement, pw);

    if (pw != null) {
      pw.close();
    }

    if (xmlDocument != null) {
      XMLUtil.serializeDoc(xmlDocument, outputXMLPath);
    }
  }

  /**
   * Writes one CSV line "table,method" for each recorded method, and one CODETABLE element per
   * table that carries only its NAME attribute, both in TreeMap key order.
   */
  private void printOutput(final Document xmlDocument, final Element xmlElement,
    final PrintWriter pw) {
    Element codetableElement = null;

    for (final Map.Entry<String, Set<String>> entry : ctRefClasses.entrySet()) {
      final String codetable = entry.getKey();

      if (pw != null) {
        for (final String method : entry.getValue()) {
          pw.printf("%s,%s\n", entry.getKey(), method);
        }
      }

      if (xmlDocument != null) {
        codetableElement = xmlDocument.createElement("CODETABLE");
        codetableElement.setAttribute("NAME", codetable);
        xmlElement.appendChild(codetableElement);
      }
    }
  }
}
