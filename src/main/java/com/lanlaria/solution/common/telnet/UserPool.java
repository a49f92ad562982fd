/*
 * Hands out user names from named pools shared across the process so that concurrent sessions do
 * not log in as the same user. Candidates are a resource's parameter names starting with a prefix;
 * a name is locked by recording when it was taken. Allocation scans round robin from the entry
 * after the last one handed out, and if none is free it waits once, up to the connect timeout, for
 * a deallocation to notify it, retries once and then fails. Pools are created on first use by name
 * and live in a static map.
 */
package com.lanlaria.solution.common.telnet;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager for allocating and deallocating telnet users from a bounded pool.
 * This assumes that all user names will have the same prefix. 
 */
public class UserPool {
   private static Map<String, UserPool> allPools = new HashMap<String, UserPool>();
   
   private String name;
   /**
    * Maps each locked user name to the time in milliseconds it was locked; an entry means the name
    * is in use.
    */
   private final Map<String, Long> users = new HashMap<String, Long>();
   /**
    * Index into the candidate array of the last name handed out; -1 makes the first scan start at
    * index 0.
    */
   private int lastNo = -1;
   
   private UserPool(String name) {
      this.name = name;
   }

   private synchronized String allocate(Resource resource, String prefix)
      throws SolutionsTelnetException {
      String[] userNames = getUserNames(resource, prefix);
      if (userNames.length == 0) {
         throw new IllegalArgumentException("No telnet user names present on resource for " +  resource.getName());
      }
      // The connect timeout is both the longest wait for a free user and the base for deciding a
      // lock is stale.
      long timeout = resource.getConnectTimeOut();
      String userNo = findAvailable(userNames, timeout);
      if (userNo == null) {
         String message = "All " + userNames.length + " users allocated for TACACS server "
            + name + ".  Waiting for available user (max " + timeout + "ms)...";
         Logger.log(message);
         System.out.println(message);
         try {
            // Waiting releases this pool's monitor so deallocate can run; a timeout of 0 waits
            // until notified.
            wait(timeout);
         } catch (InterruptedException ex) {
            Logger.log(ex);
         }
         userNo = findAvailable(userNames, timeout);
         if (userNo == null) {
            throw new SolutionsTelnetException("Failed to connect to "
               + "\"" + resource.getResourceName() + "\""
               + " - timeout waiting for user from pool of " + userNames.length
               + " for TACACS server: " + name);
         }
         message = "... user successfully allocated for TACACS server "
            + name + ".";
         Logger.log(message);
         System.out.println(message);
      }
      return userNo;
   }
   
   private synchronized void deallocate(String userNo) {
      users.remove(userNo);
      // Wakes at most one waiting allocator, which then retries its scan.
      notify();
   }
   
   private String[] getUserNames(Resource resource, String prefix) {
      List<String> usersList = new ArrayList<String>();
      for (int i = 0; i < resource.getParameters().size(); ++i) {
         Parameter p = resource.getParameters().get(i);
         if (p.getName() != null && p.getName().startsWith(prefix)) {
            usersList.add(p.getName());
         }
      }
      String[] userNames = new String[usersList.size()];
      usersList.toArray(userNames);
      return userNames;
   }
   
   private String findAvailable(String[] userNames, long timeout) {
      int nextNo;
      // With three names and lastNo 1, index 2 is tried first, then 0 and 1 in the second loop.
      for (nextNo = lastNo + 1; nextNo < userNames.length; ++nextNo) {
         if (lockUser(userNames[nextNo], timeout)) {
            lastNo = nextNo;
            return userNames[nextNo];
         }
      }
      for (nextNo = 0; nextNo <= lastNo; ++nextNo) {
         if (lockUser(userNames[nextNo], timeout)) {
            lastNo = nextNo;
            return userNames[nextNo];
         }
      }
      return null;
   }
   
   private boolean lockUser(String userName, long timeout) {
      Long added = users.get(userName);
      // A lock older than five timeouts is reclaimed, e.g. with a 10000 ms timeout one taken over
      // 50000 ms ago; a timeout of 0 turns this off.
      if (added != null && timeout > 0 &&
          (added.longValue() + (5 * timeout) < System.currentTimeMillis())) {
         // The lock is stale - free up this user.
         users.remove(userName);
         added = null;
      }
      if (added != null) {
         return false;
      }
      users.put(userName, new Long(System.currentTimeMillis()));
      return true;
   }
   
   /**
    * Resources that share logins must use the same pool name, since locks are kept per pool.
    */
   public static String allocateUser(String poolName, Resource resource, String prefix) 
      throws SolutionsTelnetException {
      UserPool pool = forName(poolName);
      return pool.allocate(resource, prefix);
   }
   
   /**
    * Removing a name that is not locked still wakes a waiter.
    */
   public static void deallocateUser(String poolName, String userNo) {
      UserPool pool = forName(poolName);
      pool.deallocate(userNo);
   }
   
   /**
    * Resets all the pools.
    */
   public static void reset() {
      allPools.clear();
   }
   
   /**
    * Synchronized on the class so that two callers asking for a new name get the same pool.
    */
   private static synchronized UserPool forName(String name) {
      UserPool pool = allPools.get(name);
      if (pool == null) {
         pool = new UserPool(name);
         allPools.put(name, pool);
      }
      return pool;
   }

}
