package norvora.util.tools.search;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Category of content for each metadata type to be searched and scoring
 * of each category.
 */
public class IndexCategory {

  /*
   * Internal Enums.
   */
  private static enum CodetableCategory {

    /** Table Name */
    NAME,
    /** Codes, Descriptions and Details */
    CODE,
    /** Technical information of the code table. */
    DETAILS,
    /** Pages that use the code table */
    PAGE
  };

  /**
   * Nine constants, so Entity index values run from 0 to 8.
   */
  private static enum EntityCategory {

    /** Table Name */
    NAME,
    /** Table Description */
    DESCRIPTION,
    /** Attribute List */
    ATTRIBUTE,
    /** Foreign Key */
    FOREIGN_KEY,
    /** Index */
    INDEX,
    /** Related Pages */
    PAGE,
    /** Operations */
    OPERATION,
    /** Model details of the entity. */
    DETAILS,
    /** Options */
    OPTION
  };

  private static enum PageCategory {

    /** Page Title */
    TITLE,
    /** Description */
    DESCRIPTION,
    /** Page data fields */
    FIELD,
    /** Page Action List */
    ACTION,
    /** Message List */
    MESSAGE,
    /** Related Workflow */
    WORKFLOW,
    /** Related Entity */
    ENTITY,
    /** Technical information */
    DETAILS
  };

  private static enum ApplicationCategory {

    /** Tab Title */
    TITLE,
    /** Navigation bar */
    NAVIGATION,
    /** Action List */
    ACTION
  };

  private static enum DomainCategory {

    /** Domain Name */
    NAME,
    /** Domain Definition Details */
    DETAILS,
    /** Entity Attribute List */
    ATTRIBUTE,
    /** Page List */
    PAGE
  };

  private static enum MessageCategory {

    /** Message File Name */
    FILENAME,
    /** Messages */
    MESSAGE,
    /** Message File Details */
    DETAILS
  };

  private static enum WorkflowCategory {

    /** Workflow Name */
    NAME,
    /** Workflow Details */
    DETAILS,
    /** Description */
    DESCRIPTION,
    /** Related Pages */
    PAGE,
    /** Related Batch Process */
    BATCH_PROCESS,
    /** Related Deferred Processes*/
    DEFERRED_PROCESS
  };

  private static enum PropertyCategory {

    /** Property */
    PROPERTY,
    /** Description */
    DESCRIPTION,
    /** Category */
    CATEGORY,
    /** Value */
    VALUE,
    /** Type */
    TYPE
  }

  /** Index list associated with each category. */
  public static final Map<String, Map<String, Integer>> metadataIndexList = new HashMap<String, Map<String, Integer>>();

  static {
    // The ordinals of the category enums are the stored index values. Reordering or inserting a
    // constant renumbers every category after it and changes scores. Put order here does not
    // matter: "code" gets 1 and "details" gets 2 from declaration order.
    metadataIndexList.put("Codetable", new HashMap<String, Integer>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        // "title" is the shared key for the first category of every type except Property, whatever
        // that category is called in its enum.
        this.put("title", CodetableCategory.NAME.ordinal());
        this.put("details", CodetableCategory.DETAILS.ordinal());
        this.put("code", CodetableCategory.CODE.ordinal());
        this.put("page", CodetableCategory.PAGE.ordinal());
      }
    });
  }

  static {
    metadataIndexList.put("Entity", new HashMap<String, Integer>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put("title", EntityCategory.NAME.ordinal());
        this.put("description", EntityCategory.DESCRIPTION.ordinal());
        this.put("attribute", EntityCategory.ATTRIBUTE.ordinal());
        this.put("foreignkey", EntityCategory.FOREIGN_KEY.ordinal());
        this.put("index", EntityCategory.INDEX.ordinal());
        this.put("page", EntityCategory.PAGE.ordinal());
        this.put("operation", EntityCategory.OPERATION.ordinal());
        this.put("details", EntityCategory.DETAILS.ordinal());
        this.put("option", EntityCategory.OPTION.ordinal());
      }
    });
  }

  static {
    metadataIndexList.put("Page", new HashMap<String, Integer>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put("title", PageCategory.TITLE.ordinal());
        this.put("field", PageCategory.FIELD.ordinal());
        this.put("action", PageCategory.ACTION.ordinal());
        this.put("description", PageCategory.DESCRIPTION.ordinal());
        this.put("message", PageCategory.MESSAGE.ordinal());
        this.put("workflow", PageCategory.WORKFLOW.ordinal());
        this.put("entity", PageCategory.ENTITY.ordinal());
        this.put("details", PageCategory.DETAILS.ordinal());
      }
    });
  }

  static {
    metadataIndexList.put("Application", new HashMap<String, Integer>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put("title", ApplicationCategory.TITLE.ordinal());
        this.put("navigation", ApplicationCategory.NAVIGATION.ordinal());
        this.put("action", ApplicationCategory.ACTION.ordinal());
      }
    });
  }

  static {
    metadataIndexList.put("Domain", new HashMap<String, Integer>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put("title", DomainCategory.NAME.ordinal());
        this.put("details", DomainCategory.DETAILS.ordinal());
        this.put("attribute", DomainCategory.ATTRIBUTE.ordinal());
        this.put("page", DomainCategory.PAGE.ordinal());
      }
    });
  }

  static {
    metadataIndexList.put("Message", new HashMap<String, Integer>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put("title", MessageCategory.FILENAME.ordinal());
        this.put("details", MessageCategory.DETAILS.ordinal());
        this.put("message", MessageCategory.MESSAGE.ordinal());
      }
    });
  }

  static {
    metadataIndexList.put("Workflow", new HashMap<String, Integer>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put("title", WorkflowCategory.NAME.ordinal());
        this.put("details", WorkflowCategory.DETAILS.ordinal());
        this.put("description", WorkflowCategory.DESCRIPTION.ordinal());
        this.put("page", WorkflowCategory.PAGE.ordinal());
        this.put("batchprocess", WorkflowCategory.BATCH_PROCESS.ordinal());
        this.put("deferredprocess",
          WorkflowCategory.DEFERRED_PROCESS.ordinal());
      }
    });
  }

  static {
    metadataIndexList.put("Property", new HashMap<String, Integer>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put("property", PropertyCategory.PROPERTY.ordinal());
        this.put("description", PropertyCategory.DESCRIPTION.ordinal());
        this.put("category", PropertyCategory.CATEGORY.ordinal());
        this.put("value", PropertyCategory.VALUE.ordinal());
        this.put("type", PropertyCategory.TYPE.ordinal());
      }
    });
  }

  /** The category display information for each category. */
  public static final Map<String, Map<Integer, String>> indexDisplayList;

  static {
    // Keys must be the same type names as in metadataIndexList. Each inner map must hold every
    // ordinal of its enum, because getScore takes its top power from these keys.
    indexDisplayList = new HashMap<String, Map<Integer, String>>();
    indexDisplayList.put("Codetable", new HashMap<Integer, String>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put(CodetableCategory.NAME.ordinal(), "Code Table Name");
        this.put(CodetableCategory.DETAILS.ordinal(), "Code Table Details");
        this.put(CodetableCategory.CODE.ordinal(), "Code Table Items");
        this.put(CodetableCategory.PAGE.ordinal(), "Related Pages");
      }
    });
  }

  static {
    indexDisplayList.put("Entity", new HashMap<Integer, String>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put(EntityCategory.NAME.ordinal(), "DatabaseTable Name");
        this.put(EntityCategory.DESCRIPTION.ordinal(), "Table Description");
        this.put(EntityCategory.ATTRIBUTE.ordinal(), "Attributes");
        this.put(EntityCategory.FOREIGN_KEY.ordinal(), "Foreign Keys");
        this.put(EntityCategory.INDEX.ordinal(), "Indices");
        this.put(EntityCategory.PAGE.ordinal(), "Related Pages");
        this.put(EntityCategory.OPERATION.ordinal(), "Operations");
        this.put(EntityCategory.DETAILS.ordinal(), "Model Details");
        this.put(EntityCategory.OPTION.ordinal(), "Table Options");
      }
    });
  }

  static {
    indexDisplayList.put("Page", new HashMap<Integer, String>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put(PageCategory.TITLE.ordinal(), "Page Title");
        this.put(PageCategory.FIELD.ordinal(), "Fields and Columns");
        this.put(PageCategory.ACTION.ordinal(), "Links and Actions");
        this.put(PageCategory.DESCRIPTION.ordinal(), "Description");
        this.put(PageCategory.MESSAGE.ordinal(), "Messages");
        this.put(PageCategory.WORKFLOW.ordinal(), "Workflows");
        this.put(PageCategory.ENTITY.ordinal(), "Related Entities");
        this.put(PageCategory.DETAILS.ordinal(), "Technical Information");
      }
    });
  }

  static {
    indexDisplayList.put("Application", new HashMap<Integer, String>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put(ApplicationCategory.TITLE.ordinal(), "Tab Title");
        this.put(ApplicationCategory.NAVIGATION.ordinal(), "Navigation Bar");
        this.put(ApplicationCategory.ACTION.ordinal(), "Actions");
      }
    });
  }

  static {
    indexDisplayList.put("Domain", new HashMap<Integer, String>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put(DomainCategory.NAME.ordinal(), "Domain Name");
        this.put(DomainCategory.DETAILS.ordinal(), "Domain Definition Details");
        this.put(DomainCategory.ATTRIBUTE.ordinal(), "Entity Attributes");
        this.put(DomainCategory.PAGE.ordinal(), "Related Pages");
      }
    });
  }

  static {
    indexDisplayList.put("Message", new HashMap<Integer, String>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put(MessageCategory.FILENAME.ordinal(), "Message File Name");
        this.put(MessageCategory.DETAILS.ordinal(), "Message File Details");
        this.put(MessageCategory.MESSAGE.ordinal(), "Messages");
      }
    });
  }

  static {
    indexDisplayList.put("Workflow", new HashMap<Integer, String>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put(WorkflowCategory.NAME.ordinal(), "Workflow Name");
        this.put(WorkflowCategory.DETAILS.ordinal(), "Workflow Details");
        this.put(WorkflowCategory.DESCRIPTION.ordinal(), "Description");
        this.put(WorkflowCategory.PAGE.ordinal(),
          "Related Pages and Task Information");
        this.put(WorkflowCategory.BATCH_PROCESS.ordinal(),
          "Related Batch Processes and Task Information");
        this.put(WorkflowCategory.DEFERRED_PROCESS.ordinal(),
          "Related Deferred Processes and Task Information");
      }
    });
  }

  static {
    indexDisplayList.put("Property", new HashMap<Integer, String>() {

      /**
       * Serial Version ID
       */
      private static final long serialVersionUID = 1L;

      {
        this.put(PropertyCategory.PROPERTY.ordinal(), "Property");
        this.put(PropertyCategory.DESCRIPTION.ordinal(), "Description");
        this.put(PropertyCategory.CATEGORY.ordinal(), "Category");
        this.put(PropertyCategory.VALUE.ordinal(), "Value");
        this.put(PropertyCategory.TYPE.ordinal(), "Type");
      }
    });
  }

  /**
   * Get the index value that is associated with each type and category.
   */
  public static int getMetadataIndexValue(String type, String category) {

    // A type not in the map gets 99, which is past every ordinal.
    if (metadataIndexList.containsKey(type)) {
      // Retrieve the list of category associated with the input type.
      Map<String, Integer> indexList = metadataIndexList.get(type);

      if (indexList.containsKey(category)) {
        return indexList.get(category);
      }
      // A category not listed for a known type gets one past the highest ordinal. For example, an
      // unknown Entity category gets 9 and a Codetable "description" gets 4. No inner map is
      // empty, so last() has an element to return.
      return (new TreeSet<Integer>(indexList.values())).last() + 1;
    }

    // Other files that cannot be categorized are given the highest index.
    return 99;
  }

  /**
   * Get the category description of a given type and category index.
   */
  public static String getIndexCategoryDescription(String type, Integer index) {

    // Set the default category description.
    String categoryDescription = "";
    try {
      // An unknown type makes get(type) null and the NullPointerException is caught. An unknown
      // index yields null. Both end as "".
      categoryDescription = indexDisplayList.get(type).get(index);
    } catch (NullPointerException expt) {
    }
    ;

    return (categoryDescription != null) ? categoryDescription : "";
  }

  /**
   * Get how the score should be boosted using power. Score boosting is done
   * based on index value. Lower index values get higher scores and vice versa.
   * For example, if the first category has an index value of 1 and the last
   * category has a value of 8, the first category will be multiplied by 10
   * power of 7 and the last category will be multiplied by 1.
   */
  public static long getScore(String type, Integer index) {

    long score = 0;
    // An unknown type, or a null index unboxed in the subtraction, throws a NullPointerException
    // that is caught, leaving the score 0.
    try {
      // Retrieve the list of category associated with the input type.
      Map<Integer, String> indexList = indexDisplayList.get(type);

      // Get how the score should be boosted using power.
      Object[] keyList = indexList.keySet().toArray();

      // The last key of the key set is taken as the highest ordinal. For Entity (ordinals 0 to 8),
      // index 0 gives 10^8 = 100000000 and index 8 gives 1. An index past the last ordinal gives a
      // negative power: -1 gives 0.1, which the long cast truncates to 0, so uncategorized entries
      // score 0.
      int power = (Integer) keyList[keyList.length - 1] - index;
      score = (long) Math.pow(10, power);
    } catch (NullPointerException expt) {
    }

    return score;
  }
}
