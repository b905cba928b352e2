package splg.batchgrouper;

import splg.data.falldaten.Falldaten;

/** Callback für jeden eingelesenen Fall */
@FunctionalInterface
public interface FalldatenCallback {
  void fall(Falldaten fall);
}
