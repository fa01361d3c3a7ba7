package com.galvilin;

import java.util.Vector;

/**
 * One line of the quest log. values holds {quest index, status, progress, notice ticks}; a notice
 * tick of -1 means the line is not shown on the HUD. The log itself is a QuestEntry whose entries
 * hold one QuestEntry per accepted quest.
 */
public final class QuestEntry {
   public short[] values;
   public Vector entries;

   public QuestEntry(int quest, int status, int progress) {
      // Every value is narrowed to short, and the notice tick starts at -1, so a new line is
      // hidden.
      this.values = new short[]{(short)quest, (short)status, (short)progress, -1};
      this.entries = new Vector();
   }
}
