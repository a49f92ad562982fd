package com.lanlaria.solution.common.tl1.safe;

import axiom.net.tl1.TL1Response;

import com.lanlaria.solution.common.tl1.SolutionsTL1Exception;
import com.lanlaria.solution.common.tl1.SolutionsTL1Response;
import com.lanlaria.solution.common.tl1.SolutionsTL1Utils;
import com.lanlaria.solution.functions.ObjectTreeNode;

/**
 * TL1 response abstraction.
 *
 */
public class SolutionsSafeTL1Response implements SolutionsTL1Response {

   /**
    * TL1 response
    */
   private TL1Response tl1Response;

   /**
    * Creates a TL1 response abstraction
    *
    * @param tl1Response TL1 response
    */
   public SolutionsSafeTL1Response(TL1Response tl1Response) {
      // This rejects null up front, so every accessor can use the response without a null check.
      if (tl1Response == null) {
         throw new NullPointerException("Missing TL1Response");
      }
      this.tl1Response = tl1Response;
   }

   /**
    * Returns all of the data in the TL1 response
    *
    * @return response data
    */
   @Override
   public String getResponseData() {
      return tl1Response.getResponseData();
   }

   /**
    * Returns the TL1 response as an object tree node
    *
    * @return response node
    *
    * @throws SolutionsTL1Exception on error
    */
   @Override
   public ObjectTreeNode getResponseNode(String tl1Command,
      SolutionsTL1Utils tl1Utils) throws SolutionsTL1Exception {

      // The two null arguments are passed through to the conversion unchanged, so only the command
      // and this response drive the result.
      return tl1Utils.tl1ResponseToXml(null, tl1Command, tl1Response, null);
   }

   /**
    * Returns the TL1 response object
    *
    * @return TL1 response
    */
   @Override
   public TL1Response getTL1Response() {
      return tl1Response;
   }
}
