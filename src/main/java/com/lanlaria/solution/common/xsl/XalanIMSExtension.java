package com.lanlaria.solution.common.xsl;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;


// Description:
// ------------
// This class contains extensions that an XSL stylesheet can call to query
// and modify connected objects in IMS.  This functionality includes locking
// objects, and reading and updating attribute values.
//


public class XalanIMSExtension extends XalanBaseExtension {

   /**
    * This marker, matched case-insensitively, lets a stylesheet state that no object is meant. It
    * becomes object id -1.
    */
   private static final String NO_OBJECT = "NO_OBJECT";
   private IMSXslUtils imsXslUtils;


   // Description:
   // ------------
   // Create a new IMS XslExtension.
   //
   public XalanIMSExtension(XslUtils xslUtils) {
      super(xslUtils);
      // The helper is given this extension and does the real IMS work for every element below.
      imsXslUtils = new IMSXslUtils(this);
   }

   // Description:
   // ------------
   // This method will set the value of an attribute, based on its name and
   // object id.
   //
   public void set_attribute_value(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {

      // Get the attribute values
      String attName = getAttributeName(context, extElem);
      // Both attributes are read before the body is evaluated, so a missing name or a bad object
      // id fails without evaluating the body.
      long objectID = getObjectID(context, extElem);

      // Get the body text
      String value = evaluateBodyOrSelect(context, extElem, "text");

      // Does the update need comitting?
      boolean commit = getBooleanAttribute(context, extElem, "commit", false);

      // Do the attribute update
      imsXslUtils.setAttributeValue(context, extElem, objectID, attName, commit, value);

   }

   // Description:
   // ------------
   // This method will return a string containing the value of an attribute,
   // based on its name and object id.
   //
   public String get_attribute_value(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {

      // Get the attribute values
      String attName = getAttributeName(context, extElem);
      long objectID = getObjectID(context, extElem);

      // Do the attribute read
      return imsXslUtils.getAttributeValue(context, extElem, objectID, attName);

   }

   // Description:
   // ------------
   // This method will lock an object, based on a supplied object id.
   //
   public boolean lock_object(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {

      // Get the attribute values
      long objectID = getObjectID(context, extElem);
      // By default the lock waits. The return-type defaults to "fail", and that value is passed to
      // the helper without any check here.
      boolean wait = getBooleanAttribute(context, extElem, "wait", true);
      String returnType = getStringAttribute(context, extElem, "return-type", "fail");

      // Do the object lock
      return imsXslUtils.lockObject(context, extElem, objectID, wait, returnType);

   }

   // Description:
   // ------------
   // This method returns the name of the attribute you are interested in.
   //
   private String getAttributeName(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {

      // Get the attribute name - if not supplied, throw an error
      return getMandatoryStringAttribute(context, extElem, "name");

   }

   // Description:
   // ------------
   // This method will retrieve the object id from the "object" attribute.
   //
   private long getObjectID(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {

      // Get the object id
      String objectIDString = getMandatoryStringAttribute(context, extElem, "object");

      // Convert the object ID
      long objectID;
      // The id -1 is reserved for NO_OBJECT. Any other value, including negative numbers, is
      // parsed unchanged.
      if (NO_OBJECT.equalsIgnoreCase(objectIDString)) {

         // No object - set to -1
         objectID = -1;
      }
      else {

         // A non-numeric id or one out of long range is reported as a transformer error naming the
         // element and the value given.
         try {
            // Parse the string version of the ID
            objectID = Long.parseLong(objectIDString);
         }
         catch (NumberFormatException ex) {

            // If the parse fails, throw an exception
            throw new SolutionsTransformerException(getXslUtils(), "\"object\" attribute not valid number for " + extElem.getTagName() + " - " + objectIDString, extElem, ex);
         }

      }

      return objectID;

   }


}
