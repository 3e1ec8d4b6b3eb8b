// Stand-in for the scanned application's framework type (outside code that no registry serves):
// only the values the scans read.
package norvora.util.type;

/**
 * The kinds of business interface.
 */
public enum BizInterfaceType {
  FACADE, ENTITY
}
