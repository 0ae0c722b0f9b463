package core;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.Overview.StateRegister;
import GarleLin.Overview.StateView;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Overview.StateRegister. It keeps each group's keys and values in
 * memory, and each change of a value, for StateView (ShadowStateView) to read back.
 */
@Implements(StateRegister.class)
public class ShadowStateRegister
{
   /** The most changes kept; older ones are dropped. */
   private static final int CHANGES_KEPT = 1000;

   /** Group to its keys and values, in the order they were first set. */
   static final Map<String, Map<String, String>> groups = new LinkedHashMap<>();
   /** Changes of values, oldest first. */
   static final List<StateView.StateChange> changes = new ArrayList<>();

   @Implementation
   protected void Set(String sGroup, String sKey, String sValue)
   {
      set(sGroup, sKey, sValue);
   }

   @Implementation
   protected void Set(String sGroup, String sKey, int iValue)
   {
      set(sGroup, sKey, String.valueOf(iValue));
   }

   @Implementation
   protected void Set(String sGroup, String sKey, float fValue)
   {
      set(sGroup, sKey, String.valueOf(fValue));
   }

   private static void set(String group, String key, String value)
   {
      synchronized (groups)
      {
         Map<String, String> values = groups.get(group);
         if (values == null)
         {
            values = new LinkedHashMap<>();
            groups.put(group, values);
         }
         boolean known = values.containsKey(key);
         String before = values.put(key, value);
         if (known && Objects.equals(before, value))
         {
            return;
         }
         StateView.StateChange change = new StateView.StateChange();
         change.pointOfTime = new Date();
         change.groupName = group;
         change.key = key;
         change.value = value;
         changes.add(change);
         if (changes.size() > CHANGES_KEPT)
         {
            changes.remove(0);
         }
      }
   }

   @Resetter
   public static void reset()
   {
      synchronized (groups)
      {
         groups.clear();
         changes.clear();
      }
   }
}
