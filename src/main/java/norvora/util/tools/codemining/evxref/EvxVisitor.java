/*
 * Scans compiled classes in two passes to find code table constants that are compared with
 * String.equals. The first pass recognises code table classes by their shape and records how many
 * fields each has. It also derives the name of a companion Entry class under an impl subpackage.
 * The second pass walks the bytecode of each other class it is given. It tracks a GETSTATIC of
 * such a constant until a String.equals call counts it, or until an intervening invoke, branch or
 * switch discards it. The passes share ctClasses, ctNumEntries and piClasses, so firstPass must
 * have seen all classes before secondPass runs.
 */
package norvora.util.tools.codemining.evxref;

import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.msgref.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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

/**
 * Class to identify references to code table entries that are compared
 * using <code>String.equals</code>.
 */
public class EvxVisitor extends ClassTwoPassVisitor {

  private static final String kTN = "TABLENAME";

  private static final String kDC = "DEFAULTCODE";

  private static final String kGetDC = "getDefaultCode";

  private static final String kString = String.class.getName();

  private static final String kEquals = "equals";

  /**
   * Opcodes that drop tracking. A constant is only counted when String.equals is the next invoke
   * and no branch, goto or switch comes between the load and the call.
   */
  private static final int[] kResetCodes = new int[] {
    Opcode.INVOKEINTERFACE, Opcode.INVOKESPECIAL, Opcode.INVOKESTATIC,
    Opcode.INVOKEVIRTUAL, Opcode.IF_ACMPEQ, Opcode.IF_ACMPNE,
    Opcode.IF_ICMPEQ, Opcode.IF_ICMPGE, Opcode.IF_ICMPGT, Opcode.IF_ICMPLE,
    Opcode.IF_ICMPLT, Opcode.IF_ICMPNE, Opcode.IFEQ, Opcode.IFGE,
    Opcode.IFGT, Opcode.IFLE, Opcode.IFLT, Opcode.IFNE, Opcode.IFNONNULL,
    Opcode.IFNULL, Opcode.LOOKUPSWITCH, Opcode.TABLESWITCH, Opcode.GOTO,
    Opcode.GOTO_W
  };

  /** Number of references to code table entries */
  int nCtRefs = 0;

  /** Number of methods containing references to code table entries */
  int nCtRefMethods = 0;

  // Call-back state
  private final Set<String> ctClasses = new HashSet<>();

  /**
   * Code table class name to its declared field count, which includes TABLENAME and any
   * DEFAULTCODE; the count is printed with the first reference.
   */
  private final Map<String, Integer> ctNumEntries = new HashMap<>();

  /**
   * Derived Entry class name to the code table class it belongs to, so a GETSTATIC on either class
   * is attributed to the code table.
   */
  private final Map<String, String> piClasses = new HashMap<>();

  /**
   * Code table classes already reported, so each is printed only on its first String.equals
   * reference.
   */
  private final Set<String> ctRefClasses = new HashSet<>();

  // Call-back methods
  @Override
  public void firstPass(final CtClass clazz) {

    try {

      int nFields = isCodeTableClass(clazz);
      if (nFields >= 0) {
        String className = clazz.getName();

        ctClasses.add(className);
        ctNumEntries.put(className, nFields);

        // Example: a.b.Colour gives a.b.impl.ColourEntry, since substring(pos) keeps the leading
        // dot.
        int pos = className.lastIndexOf('.');
        String piCtName =
          className.substring(0, pos) + ".impl" + className.substring(pos)
            + "Entry";

        piClasses.put(piCtName, className);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void postFirstPass() {
    System.out.printf("%s code table classes\n", ctClasses.size());
  }

  @Override
  public void secondPass(final CtClass clazz) {

    String className = clazz.getName();
    // Code table classes and their Entry classes are skipped, so constants read inside them are
    // never counted.
    if (!ctClasses.contains(className) && !piClasses.containsKey(className)) {
      try {
        findCtRefsInClass(clazz);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Determines if this class is a code table class, and if so, how many entries it has.
   * @param clazz
   * @return -1 means not a code table, anything else is the number of entries
   * @throws CannotCompileException
   * @throws BadBytecode
   */
  private int isCodeTableClass(final CtClass clazz)
    throws CannotCompileException, BadBytecode {

    boolean isCt = false;
    int nFields = 0;

    {
      CtMethod[] methods = clazz.getDeclaredMethods();
      // A code table declares exactly one method, getDefaultCode. Every declared field must be
      // public static final String, and one must be named TABLENAME, or the result is -1. Example:
      // fields TABLENAME, DEFAULTCODE and RED give 3.
      if (methods.length == 1 && kGetDC.equals(methods[0].getName())) {
        isCt = true;

        boolean foundTableName = false;


        for (CtField field : clazz.getDeclaredFields()) {

          if (kTN.equals(field.getName())) {
            foundTableName = true;
          }

          String typeName = Util.sigToClass(field.getSignature());
          final int mod = field.getModifiers();

          isCt =
            isCt && Modifier.isPublic(mod) && Modifier.isStatic(mod)
              && Modifier.isFinal(mod) && kString.equals(typeName);

          ++nFields;
        }

        isCt = isCt && foundTableName;
      }
    }

    return isCt ? nFields : -1;
  }

  void findCtRefsInClass(final CtClass clazz)
    throws CannotCompileException, BadBytecode {

    for (CtBehavior method : clazz.getDeclaredBehaviors()) {
      findCtRefsInMethod(clazz, method);
    }
  }

  private void findCtRefsInMethod(final CtClass clazz,
    final CtBehavior method) throws CannotCompileException, BadBytecode {

    // Constant pool indices in the bytecode refer to the declaring class's pool, so this one pool
    // resolves the field and method refs of each behaviour.
    ConstPool constPool = clazz.getClassFile().getConstPool();

    CodeAttribute codeAttribute = method.getMethodInfo().getCodeAttribute();
    if (codeAttribute == null) {
      // No code (abstract/native/etc)
      return;
    }
    CodeIterator ci = codeAttribute.iterator();

    // Is the current opcode a reference to a code table class?
    String refdClass = null;

    // Initial count - if increases by the end of the method we'll increment nCtRefMethods
    int initialRefs = nCtRefs;

    while (ci.hasNext()) {

      int index = ci.next();
      int opcode = ci.byteAt(index);

      // A GETSTATIC starts or replaces tracking. For s.equals(Colour.RED) the sequence aload,
      // getstatic, invokevirtual String.equals counts once, and so does Colour.RED.equals(s).
      if (opcode == Opcode.GETSTATIC) {

        // The two bytes after the opcode are the constant pool index of the field ref.
        int cpIndex = ci.u16bitAt(index + 1);
        String fClass = constPool.getFieldrefClassName(cpIndex);

        // Diagnostic print for any field owner whose name contains both strings; it does not
        // affect counting.
        if (fClass.contains("Event") && fClass.contains("norvora.")) {
          System.out.println("***************** " + fClass);
        }

        refdClass = piClasses.get(fClass);

        if (refdClass == null && ctClasses.contains(fClass)) {
          refdClass = fClass;
        }

        if (refdClass != null) {
          String fField = constPool.getFieldrefName(cpIndex);
          // Reads of TABLENAME and DEFAULTCODE clear tracking, so they are not counted as entry
          // references.
          if (fField.equals(kTN) || fField.equals(kDC)) {
            refdClass = null;
          }
        }
      } else if (refdClass != null) {

        // Any INVOKEVIRTUAL ends tracking; only one whose target is java.lang.String.equals counts
        // a reference.
        if (opcode == Opcode.INVOKEVIRTUAL) {

          int cpIndex = ci.u16bitAt(index + 1);
          String fClass = constPool.getMethodrefClassName(cpIndex);
          String fMethod = constPool.getMethodrefName(cpIndex);
          if (fClass.equals(kString) && fMethod.equals(kEquals)) {
            if (!ctRefClasses.contains(refdClass)) {
              System.out
                .printf("Ref to %s from %s.%s, %s entries\n", refdClass,
                  clazz.getName(), method.getName(),
                  ctNumEntries.get(refdClass));
            }
            ctRefClasses.add(refdClass);
            ++nCtRefs;
          }

          refdClass = null;
        } else {
          // Other invocations, branches and switches reset
          for (int resetCode : kResetCodes) {
            if (opcode == resetCode) {
              refdClass = null;
              break;
            }
          }
        }
      }
    }

    // A method counts once, however many references it holds.
    if (nCtRefs != initialRefs) {
      ++nCtRefMethods;
    }
  }

  @Override
  public void postSecondPass() {
    System.out.printf(
      "%s of %s code table classes referenced %s times from %s "
        + "methods\n",
      ctRefClasses.size(), ctClasses.size(), nCtRefs, nCtRefMethods);
  }
}
