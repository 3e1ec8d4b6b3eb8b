// Stand-in for the scanned application's framework annotation (outside code that no registry
// serves): only what the scans read.
package norvora.util.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a business interface of the given type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BizInterface {

  /** @return the kind of business interface */
  BizInterfaceType value();
}
