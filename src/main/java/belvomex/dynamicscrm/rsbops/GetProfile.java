/*
 * Lists profile attributes together with the connectors and operations that read them. exec first
 * copies every key of the host's _profile bag into a name-sorted map. It then calls
 * rsbListOperations with listsource=true, passing itself as callback, so fireItem runs once for
 * each listed operation and records which attribute names that operation cites as sources. Names
 * cited but absent from the profile collect in a separate map. Finally, one item is pushed for
 * each entry whose name matches the mask, drawn from either the set or the missing map.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.ConnectorContext;
import LanveZa.PropertyBag;
import LanveZa.RequestContext;
import LanveZa.RsbUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBOperation;

//This is an example of how one can use the callback interface in an operation.
public class GetProfile implements RSBCallback, RSBOperation{
  /**
   * Both maps are instance state shared between exec and fireItem, so profiles must be filled
   * before the callback runs. Keys are attribute names, and TreeMap keeps the output alphabetical.
   */
  SortedMap profiles =  new TreeMap();
  SortedMap missingProfiles =  new TreeMap();

  public String info(){
    return "<rsb:info desc='Shows the attributes held in the profile.'>"
      + Core.rsbNamespace
      + "<input name=mask desc='The pattern to use to filter profile attributes.' default='*'/>"
      + "<input name=source desc='The profile to be listed.' values='set, missing' default='set'/>"
      + "<output name=name desc='The name of the profile attribute.'/>"
      + "<output name=value desc='The current value of the profile attribute.'/>"
      + "<output name=connector# desc='The connectors that use this profile entry.'/>"
      + "<output name=operation# desc='The operations that use this profile entry.'/>"
      + "</rsb:info>";
  }

  public void exec(RSBContext context) throws RSBException{
    RequestContext rsbReq = ((ConnectorContext)context).getHost();

    String mask = context.getInput("mask");
    String source = context.getInput("source");

    PropertyBag profile = rsbReq.getItem("_profile");
    Vector profileEntries = profile.matchKeys("*", false);
    for (int i = 0; i < profileEntries.size(); i++){
      ProfileEntry profileEntry = new ProfileEntry();
      String name = (String)profileEntries.get(i);
      profileEntry.name = name;
      profileEntry.value = profile.getValue(name);
      profiles.put(name, profileEntry);
    }

    //Now we have the list of profiles from the predefined system and replaced ones,
    context.call("rsbListOperations?listsource=true", null, this, null);

    // By this point the callback has filled each entry's connector and operation lists. Choosing
    // "missing" swaps in only the names created by fireItem, whose value stays empty.
    if (source.equals("missing")){
      profiles = new TreeMap(missingProfiles);
    }
    //Now list the connectors or operations that use the profile.
    Iterator profileIt = profiles.values().iterator();
    while (profileIt.hasNext()){
      ProfileEntry profileEntry = (ProfileEntry)profileIt.next();
      // The mask is a case-insensitive wildcard. connector# and operation# are emitted once per
      // recorded use, so one entry can yield several of each.
      if (RsbUtils.matchesWildcardIgnoreCase(profileEntry.name, mask)){
        context.setOutput("name", profileEntry.name);
        context.setOutput("value", profileEntry.value);
        for (int i = 0; i < profileEntry.connectors.size(); i++) context.setOutput("connector#", (String)profileEntry.connectors.get(i));
        for (int i = 0; i < profileEntry.operations.size(); i++) context.setOutput("operation#", (String)profileEntry.operations.get(i));
        context.pushItem();
      }
    }
  }

  /**
   * Splits rsb:source into names and looks up each one first in profiles, then in missingProfiles.
   * A name found in neither gets a new entry in missingProfiles. Every hit appends this item's
   * connector and short name. An operation that cites the same name twice therefore appears twice.
   */
  public void fireItem(RSBItem item) throws RSBException{
    String sourceStr = item.getAttr("rsb:source");
    if (sourceStr != null){
      Vector sources = RsbUtils.splitTokens(sourceStr, null);
      for (int i = 0; i < sources.size(); i++){
        ProfileEntry profileEntry;
        if ((profileEntry = (ProfileEntry)profiles.get((String)sources.get(i))) != null
            || (profileEntry = (ProfileEntry)missingProfiles.get((String)sources.get(i))) != null){
          //We have a match
        }else{ // This is a profile element that is not defined in the profile.
          profileEntry =  new ProfileEntry();
          missingProfiles.put((String)sources.get(i), profileEntry);
        }
        profileEntry.name = (String)sources.get(i);
        profileEntry.connectors.add(item.getAttr("rsb:connector"));
        profileEntry.operations.add(item.getAttr("rsb:shortname"));
      }
    }
  }

  /**
   * Value defaults to an empty string, so entries created only from source references print an
   * empty value.
   */
  class ProfileEntry{
    public ArrayList connectors = new ArrayList();
    public ArrayList operations = new ArrayList();
    public String value = "";
    public String name = "";
  }

}
