package core;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Overview.StateView;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Overview.StateView. It reads back what StateRegister was told
 * (ShadowStateRegister): the groups with their keys and values, and the latest changes, newest
 * first.
 */
@Implements(StateView.class)
public class ShadowStateView
{
   @Implementation
   protected StateView.Group[] GetGroups()
   {
      synchronized (ShadowStateRegister.groups)
      {
         StateView.Group[] groups = new StateView.Group[ShadowStateRegister.groups.size()];
         int i = 0;
         for (Map.Entry<String, Map<String, String>> entry : ShadowStateRegister.groups.entrySet())
         {
            StateView.Group group = new StateView.Group();
            group.name = entry.getKey();
            group.keyValues = new StateView.KeyValue[entry.getValue().size()];
            int j = 0;
            for (Map.Entry<String, String> value : entry.getValue().entrySet())
            {
               StateView.KeyValue keyValue = new StateView.KeyValue();
               keyValue.key = value.getKey();
               keyValue.value = value.getValue();
               group.keyValues[j++] = keyValue;
            }
            groups[i++] = group;
         }
         return groups;
      }
   }

   @Implementation
   protected StateView.StateChange[] GetStateChanges(int iAmount)
   {
      synchronized (ShadowStateRegister.groups)
      {
         int count = Math.max(0, Math.min(iAmount, ShadowStateRegister.changes.size()));
         StateView.StateChange[] changes = new StateView.StateChange[count];
         for (int i = 0; i < count; i++)
         {
            changes[i] = ShadowStateRegister.changes.get(ShadowStateRegister.changes.size() - 1 - i);
         }
         return changes;
      }
   }
}
