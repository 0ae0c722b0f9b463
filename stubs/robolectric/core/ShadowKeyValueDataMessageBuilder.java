package core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder. A message is built
 * in memory and, when sent, handed over to the stand-in, which keeps it (sent).
 */
@Implements(KeyValueDataMessageBuilder.class)
public class ShadowKeyValueDataMessageBuilder
{
   /** A message handed over. */
   public static final class Message
   {
      public final String category;
      public final Map<String, String> values;

      Message(String category, Map<String, String> values)
      {
         this.category = category;
         this.values = values;
      }
   }

   /** The messages sent, oldest first. */
   public static final List<Message> sent = new ArrayList<>();

   private String category;
   private Map<String, String> values = new LinkedHashMap<>();

   @Implementation
   protected void Init(String sCategory)
   {
      category = sCategory;
   }

   @Implementation
   protected void Add(String sKey, String sValue)
   {
      values.put(sKey, sValue);
   }

   @Implementation
   protected void Add(String sKey, int iValue)
   {
      values.put(sKey, String.valueOf(iValue));
   }

   @Implementation
   protected boolean Send()
   {
      synchronized (sent)
      {
         sent.add(new Message(category, new LinkedHashMap<>(values)));
      }
      return true;
   }

   @Implementation
   protected void Release()
   {
      values = new LinkedHashMap<>();
   }

   @Resetter
   public static void reset()
   {
      synchronized (sent)
      {
         sent.clear();
      }
   }
}
