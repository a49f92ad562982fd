package com.lanlaria.solution.common.xml;

import axiom.safe.objects.Parameter;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.RescheduledTimerTask;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.UploadListener;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.Publisher;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Deferred upload for adapters.  Allows adapters to store uploads that
 * shouldn't be sent immediately.  Sends all uploads when close() is called
 * and merges uploads to existing rows.  Reuses the rescheduled timer task so
 * there isn't a timer task per deferred upload.
 *
 */
public class DeferredUpload implements Runnable {

	/**
    * Lock used to make sure scheduling doesn't overlap within a single VM.
    */
   private final Object runLock = new Object();

   /**
    * Rescheduled timer task that handles all deferred uploads for an adapter.
    * The task is reused so there isn't one for every deferred upload (which
    * would fill up the timer thread).
    */
   private RescheduledTimerTask timerTask;

   /**
    * Set to true during publishing
    */
   private boolean running = false;

   /**
    * Listens for upload requests (optional)
    */
   private UploadListener uploadListener;

   /**
    * Map of deferred uploads sorted by run time
    */
   private SortedMap<Long, DeferredUploadNode> deferrals =
      new TreeMap<Long, DeferredUploadNode>();

   /**
    * Map of deferred uploads by merge_id values
    */
   private Map<String, DeferredUploadNode> mergeIDs = new HashMap<String, DeferredUploadNode>();

   /**
    * Debug handling object
    */
   private Debug db;

   /**
    * Creates an empty deferred upload for an adapter or function.
    *
    * @param debug parent debug handler
    * @param uploadListener upload listener or null
    */
   public DeferredUpload(Debug debug, UploadListener uploadListener) {

      this.db = DebugFactory.getDebug(debug, getClass());
      this.uploadListener = uploadListener;
   }

   /**
    * Returns the upload listener if there is one
    *
    * @return upload listener or null
    */
   public UploadListener getUploadListener() {
      return uploadListener;
   }

   /**
    * Parses the upload XML and defers the upload for a certain period of time.
    *
    * @param uploadXML upload
    * @param period deferral period (in ms)
    * @param parentDebug parent debug handler
    * @param uploadAdapter upload adapter or function
    * @param jms JMS flag passed to the deferred upload node
    * @param messageID message ID
    * @param testCaseFile test case file name
    * @param uploadID upload ID
    * @param functionParameters function parameters
    *
    * @throws SAXException On XML parsing error.
    * @throws IOException On I/O error.
    * @throws ParserConfigurationException On parser error.
    * @throws XmlParseException On XML parsing or upload error.
    * @throws NamingException On naming error.
    * @throws JMSException On JMS error.
    */
   public void deferUpload(String uploadXML, long period, Debug parentDebug,
      Publisher uploadAdapter, boolean jms, String messageID,
      String testCaseFile, String uploadID, Parameter[] functionParameters)
      throws SAXException, IOException,
      ParserConfigurationException, XmlParseException, NamingException,
      JMSException {

      ObjectTreeNode uploadNode = uploadAdapter.getXMLAdapter().fromXML(
         uploadXML);
      deferUpload(uploadNode, period, parentDebug, uploadAdapter, jms,
         messageID, testCaseFile, uploadID, functionParameters);
   }

   /**
    * Defers an upload for a certain period of time.  Searches for a deferred
    * upload based on merge_id's in the upload node.  If the matching deferred
    * upload has the same delete status, the new upload is merged into it;
    * otherwise the matching deferred upload is sent right away.  If an upload
    * isn't merged, this creates a new deferred upload and appends it to the
    * pending uploads.
    *
    * @param uploadNode upload
    * @param period deferral period (in ms)
    * @param parentDebug parent debug handler
    * @param uploadAdapter upload adapter or function
    * @param jms JMS flag passed to the deferred upload node
    * @param messageID message ID
    * @param testCaseFile test case file name
    * @param uploadID upload ID
    * @param functionParameters function parameters
    *
    * @throws java.io.IOException On I/O error.
    * @throws XmlParseException On XML parsing or upload error.
    * @throws NamingException On naming error.
    * @throws JMSException On JMS error.
    */
   public void deferUpload(ObjectTreeNode uploadNode, long period,
      Debug parentDebug, Publisher uploadAdapter, boolean jms,
      String messageID, String testCaseFile, String uploadID, Parameter[] functionParameters)
      throws IOException, XmlParseException, NamingException, JMSException {

      DeferredUploadNode deferredNode;
      synchronized (runLock) {
         // Everything below runs under runLock so that the merge-ID lookup, the merge and the
         // rescheduling all see one consistent state.
         Map<String, ObjectTreeNode> newMergeIDs = DeferredUploadNode.getMergeIDs(uploadNode);

         // Find intersection between deferred rows and new rows
         Set<String> overlap = new HashSet<String>(newMergeIDs.keySet());
         overlap.retainAll(mergeIDs.keySet());
         if (overlap.isEmpty()) {

            // No overlap, so no matching node
            deferredNode = null;

         } else {

            // Get highest ranked matching deferred node
            if (overlap.size() == 1) {
               deferredNode = mergeIDs.get(overlap.iterator().next());
            } else {
               SortedSet<DeferredUploadNode> deferredNodes = new TreeSet<DeferredUploadNode>();
               Iterator<String> overlapIter = overlap.iterator();
               while (overlapIter.hasNext()) {
                  String mergeID = overlapIter.next();
                  deferredNodes.add(mergeIDs.get(mergeID));
               }
               parentDebug.out(deferredNodes.size() + " matches found for " + "merge_id" + "'s: " + newMergeIDs.keySet(), 3);
               int counter = 0;
               Iterator<DeferredUploadNode> deferredNodesIter = deferredNodes.iterator();
               while (deferredNodesIter.hasNext()) {
                  DeferredUploadNode deferredNodeMatch = deferredNodesIter.next();
                  parentDebug.out("Match " + counter++ + ": " + uploadAdapter.getXMLAdapter().toEscapedXML(deferredNodeMatch.getUploadNode()), 3);
               }
               deferredNode = deferredNodes.last();
            }

            // Only match actions with the same delete status (e.g. don't put
            // a delete in with an add or vice versa)
            boolean deferredNodeIsDelete = "delete".equalsIgnoreCase(deferredNode.getUploadNode().getMetadata("type"));
            boolean newNodeIsDelete = "delete".equalsIgnoreCase(uploadNode.getMetadata("type"));

            // An add and a delete are never merged. The existing deferred node is sent right away,
            // and the new upload becomes a fresh deferral.
            if (newNodeIsDelete != deferredNodeIsDelete) {
               upload(deferredNode);
               deferredNode = null;
            } else {
               db.out("Merging " + testCaseFile + " into " + deferredNode.getTestCaseFile(), 5);

               // Remove from runtime map since it might have to go back into another slot
               deferrals.remove(new Long(deferredNode.getRunTime()));

               // Do merge
               deferredNode.mergeUpload(uploadNode, newMergeIDs);

               // Record the cancelled test case file
               TestCaseGenerator testCaseGenerator = uploadAdapter.getTestCaseGenerator();
               if (testCaseGenerator != null) {
                  String cancelledTestCaseFile = DeferredUploadNode.appendTestCaseFileName(testCaseFile,
                     "cancelled.txt");
                  testCaseGenerator.save(cancelledTestCaseFile,
                     "Merged into " + deferredNode.getTestCaseFile());
               }
            }
         }

         if (deferredNode == null) {
            deferredNode = new DeferredUploadNode(this, uploadNode, parentDebug,
               uploadAdapter, jms,
               messageID, testCaseFile, uploadID, functionParameters);
         }

         // Reschedule run time if already used
         Long runTime = new Long(System.currentTimeMillis() + period);
         // The run time is the map key, so equal times are moved forward 1 ms at a time until a
         // free slot is found. For example, if 1000 and 1001 are already taken, the new node gets
         // 1002.
         while (deferrals.containsKey(runTime)) {
            runTime = new Long(runTime.longValue() + 1);
         }
         deferredNode.setRunTime(runTime);
         deferrals.put(runTime, deferredNode);
         reschedule();
      }
   }

   /**
    * Reschedules the upload timer based on the current deferrals.
    */
   private void reschedule() {
      synchronized (runLock) {
         // While publish() is running, rescheduling is skipped, because publish calls reschedule
         // itself when it stops.
         if (!running) {
            Long runTime = null;

            try {
               runTime = deferrals.firstKey();

               if (timerTask == null) {
                  timerTask = new RescheduledTimerTask(db, runTime, this);
               } else {
                  timerTask.reschedule(runTime);
               }

            } catch (NoSuchElementException ex) {

               // No more deferrals, so remove timer task
               if (timerTask != null) {
                  timerTask.cancel();
                  timerTask = null;
               }
            }
         }
      }
   }

   /**
    * Removes the keys from the merge ID map.
    *
    * @param mergeIdKeys keys to remove
    */
   void removeMergeIDs(Set<String> mergeIdKeys) {
      // This is called without runLock. The shown callers in this class hold runLock, so other
      // callers are expected to hold it too.
      mergeIDs.keySet().removeAll(mergeIdKeys);
   }

   /**
    * Adds the upload to the merge ID map
    *
    * @param mergeIdKeys keys to add
    * @param deferredNode upload node corresponding to keys
    */
   void addMergeIDs(Set<String> mergeIdKeys, DeferredUploadNode deferredNode) {
      Iterator<String> keysIter = mergeIdKeys.iterator();
      while (keysIter.hasNext()) {
         String key = keysIter.next();
         mergeIDs.put(key, deferredNode);
      }
   }

   /**
    * Uploads any deferrals that are due.
    */
   @Override
   public void run() {
      publish(false);
   }

   /**
    * Publishes all deferred upload requests that have expired or all deferred
    * uploads if publishAll is true.
    *
    * @param publishAll flag used to force publication of all entries
    */
   private void publish(boolean publishAll) {
      synchronized (runLock) {
         running = true;
      }

      while (true) {
         Long runTime;
         try {
            synchronized (runLock) {
               // Only the lookup is locked, and the upload itself runs outside the lock. Each
               // upload removes its own entry, even if it failed, so the loop always moves
               // forward.
               runTime = deferrals.firstKey();
            }

         } catch (NoSuchElementException ex) {

            // No more deferrals, so stop thread and remove timer task
            synchronized (runLock) {
               running = false;
               reschedule();
            }
            return;
         }

         // Watch for pending deferrals or publish everything
         if (publishAll || runTime < System.currentTimeMillis()) {

            // Upload, then remove from pending map
            DeferredUploadNode deferredNode;
            synchronized (runLock) {
               deferredNode = deferrals.get(runTime);
            }
            try {
               upload(deferredNode);
            } catch (Exception ex) {
               Logger.log(ex);
            }
         } else {

            // Next deferral isn't due yet, so wait for the timer
            synchronized (runLock) {
               // When the next upload is not due yet, running is cleared before reschedule so that
               // the timer is actually re-armed for that time.
               running = false;
               reschedule();
            }
            return;
         }
      }
   }

   /**
    * Uploads the deferred upload.  Removes the deferred node from the pending
    * map of uploads after the upload is done.
    *
    * @param deferredNode deferred node to upload
    *
    * @throws JMSException On error.
    * @throws NamingException On error.
    * @throws IOException On error.
    */
   private void upload(DeferredUploadNode deferredNode)
      throws JMSException, NamingException, IOException {

      Long runTime;
      synchronized (runLock) {
         runTime = new Long(deferredNode.getRunTime());
      }
      try {
         deferredNode.upload();
      } finally {
         // The entry is removed in a finally block, so a node whose upload throws is never
         // retried.
         synchronized (runLock) {
            if (deferrals.get(runTime) == deferredNode) {
               deferrals.remove(runTime);
            }
         }
      }
   }

   /**
    * Closes the deferred upload and sends all pending requests immediately.
    * If the requester code doesn't call close, pending requests will be sent
    * at the deferral time.
    */
   public void close() {
      publish(true);
   }

   /**
    * Returns true if the deferred uploads list and merge ID map are empty.
    *
    * @return true if deferred uploads empty, false if not
    */
   boolean isEmpty() {
      return deferrals.isEmpty() && mergeIDs.isEmpty();
   }
}
