package unnamed;

import java.util.Vector;

public final class BattleScreen {
    
    public static final int[][] tableA;
    public static final int[][] tableB;
    public static int baseY;
    public static int iconSize;
    public static int currentIndex;
    public static int startTime;
    public static int lastEventTime;
    public static int flags;
    public static int flagBits;
    public static int mode;
    public static int bufferSize;
    public static boolean paused2;
    public static int countdown;
    public static int flags2;
    public static int currentIndex2;
    public static int gameMode;
    public static int currentIndex3;
    public static int cursor;
    public static int currentLevel;
    public static int bonus;
    public static int counterValue;
    public static GameMenu[] entries3;
    public static int moveState;
    public static int anchorIndex;
    public static GameMenu[] unitTypes;
    public static int lastIndex;
    public static Vector listeners;
    public static int alertTimer;
    public SpriteSheet backgroundSprite;
    public int lastCount;
    public int lastHeight;
    public int baseSpeed;
    public Walker[] pickups;
    public int healthValue;
    public int attackTimer;
    public int animStep;
    public int cachedC;
    public int anchorX;
    
    public final boolean hasPendingTarget() {
      for (int index = GameMap.objectCount(-2) - 1; index >= 0; --index) {
         int tileX = GameMap.objectX(-2, index);
         int tileY = GameMap.objectY(-2, index);
         if (!GameMap.hasTileFlag(tileX, tileY, 15)) {
            this.queueOrder(40, tileX, tileY, 0, 0, 0);
            return true;
         }
      }

      return false;
   }

    // Walks back over the directly preceding steps of kind 2/3 and returns the earliest of them.
    public static int firstStartIndex(int level) {
        int nth = findNthSameLevel(level);
        int start = -1;

        for(int row = nth - 1; row >= 0 && stepTable[row][0] == 2 && stepTable[row][1] == 3; --row) {
           start = row;
        }

        return start != -1?start:nth;
     }

    public static boolean isTriggeredLater(int kind) {
        int savedCursor = cursor;
        seekMarkerOfType(kind);
        int row = cursor + 1;
  
        boolean found = false;
  
        while(true) {
           if(row < stepTable.length) {
              if(stepTable[row][0] != 0 || stepTable[row][2] != -1 || !entries3[stepTable[row][3]].sendingMode) {
                 ++row;
                 continue;
              }
  
              found = true;
           }
  
           cursor = savedCursor;
           return found;
        }
     }

    public static int getCompletionPercent(int level) {
        if(level <= getLastCount()) {
           int row = cursor + 1;
           int done = 0;
           int total = 0;
   
           while(true) {
              if(row < stepTable.length) {
                 if(stepTable[row][0] == 0 && stepTable[row][2] == level) {
                    ++total;
                    int entryIndex = stepTable[row][3];
                    if(entries3[entryIndex].sendingMode) {
                       ++done;
                    }
                    ++row;
                    continue;
                 } else {
                    if(stepTable[row][0] != 3) {
                       ++row;
                       continue;
                    }
   
                    return 100 * done / total;
                 }
              }
   
              return 100 * done / total;
           }
        } else {
           return -1;
        }
     }

    public static boolean drawPath(Racer racer, int entityId) {
        MiniMap world = GameMap.getWorld();
        int offset = world.findEntityOffset(entityId);
        if(offset != -1) {
           int startX = world.getCellPixelX(offset, 0);
           int startY = world.getCellPixelY(offset, 0);
           int endX = world.getCellPixelX(offset, 1);
           int endY = world.getCellPixelY(offset, 1);
           int dirX = endX - startX;
           int dirY = endY - startY;
           int[] direction = new int[]{dirX, dirY};
           FixedMath.normalize(direction);
           dirX = direction[0];
           dirY = direction[1];
           racer.placeAt(GameMap.mulRatioX(startX), GameMap.mulRatioY(startY), dirX, dirY);
        }
  
        return offset != -1;
     }

    public static boolean isComplete(int kind) {
        boolean complete = false;
        int savedCursor = cursor;
        seekMarkerOfType(kind);
        if(getCompletionPercent(getLastCount()) == 100) {
           complete = true;
        }
  
        cursor = savedCursor;
        return complete;
     }

    private static int randomizeKind(int kind) {
        if(kind == 3) {
           if(Engine.getFrameTick() % 333 * 2 >= 333) {
              kind = 2;
           } else {
              kind = 0;
           }
        }
  
        return kind;
     }

    public static boolean removeListener(Racer racer) {
        return listeners != null?listeners.removeElement(racer):false;
     }

    public static void addListener(Racer racer) {
        if(listeners == null) {
           listeners = new Vector();
        }
  
        if(!listeners.contains(racer)) {
           listeners.addElement(racer);
        }
     }

    public static void initTables() {
        if (entries3 == null) {
            entries3 = new GameMenu[40];
            int[] rowKey = {2, -1};
            int[] highlightKey = {4, -1};
            entries3[0] = new GameMenu(0, 5, 99, 3);
            entries3[0].setLabelSpan(0, 0);
            entries3[0].addRow(rowKey, 1, 2);
            entries3[0].setVerticalRange(2, 0);
            entries3[0].setHighlight(highlightKey, 0, 1, 2);
            entries3[1] = new GameMenu(0, 5, 99, 3);
            entries3[1].setLabelSpan(1, 1);
            entries3[1].setHighlight(highlightKey, 0, 1, 2);
            entries3[2] = new GameMenu(0, 5, 99, 3);
            entries3[2].setLabelSpan(6, 1);
            entries3[2].setHighlight(highlightKey, 3, 4, 5);
            entries3[3] = new GameMenu(0, 5, 99, 3);
            entries3[3].setLabelSpan(3, 3);
            entries3[3].setHighlight(highlightKey, 6, 7, 8);
            entries3[4] = new GameMenu(1, 3, 99, 3);
            entries3[4].setLabelSpan(4, 2);
            entries3[4].addRow(baseRow, 0, 160);
            entries3[4].visibleCount = 20;
            GameMenu.setHighlightData(highlightKey, 12, 13);
            entries3[5] = new GameMenu(2, 3, 99, 1);
            entries3[5].addRow(codeTable[0], 1, 101);
            entries3[5].addRow(codeTable[1], 2, 102);
            entries3[5].addRow(codeTable[2], 3, 103);
            entries3[5].setBounds(100, 3, 200);
            entries3[6] = new GameMenu(2, 5, 99, 1);
            entries3[6].addRow(codeTable[0], 1, 101);
            entries3[6].addRow(codeTable[1], 2, 102);
            entries3[6].addRow(codeTable[2], 3, 103);
            entries3[6].setBounds(100, 3, 250);
            entries3[7] = new GameMenu(6, 97, 121, 1);
            entries3[7].setVerticalRange(120, 0);
            entries3[7].addRow(entries2[0], 13, 122);
            entries3[7].addRow(entries2[0], 14, 123);
            entries3[8] = new GameMenu(5, 97, 126, 2);
            entries3[8].setX(2, 125, 90000, 0);
            entries3[9] = new GameMenu(3, 97, 130, 2);
            entries3[9].addRow(entries2[1], 15, 132);
            entries3[9].setHighlightRect(1, 6, 120000, 175);
            GameMenu.setHighlightData(highlightKey, 14, 15);
            entries3[10] = new GameMenu(2, 3, 99, 1);
            entries3[10].addRow(lookupTable[0], 4, 101);
            entries3[10].addRow(lookupTable[1], 5, 102);
            entries3[10].addRow(lookupTable[2], 6, 103);
            entries3[10].setBounds(100, 3, 1000);
            entries3[11] = new GameMenu(2, 5, 99, 1);
            entries3[11].addRow(lookupTable[0], 4, 101);
            entries3[11].addRow(lookupTable[1], 5, 102);
            entries3[11].addRow(lookupTable[2], 6, 103);
            entries3[11].setBounds(100, 3, 1200);
            entries3[12] = new GameMenu(2, 9, 99, 1);
            entries3[12].addRow(lookupTable[0], 4, 101);
            entries3[12].addRow(lookupTable[1], 5, 102);
            entries3[12].addRow(lookupTable[2], 6, 103);
            entries3[12].setBounds(100, 3, 1300);
            entries3[13] = new GameMenu(5, 97, 126, 2);
            entries3[13].setX(1, 125, 31000, 0);
            entries3[14] = new GameMenu(6, 97, 121, 2);
            entries3[14].setVerticalRange(120, 0);
            entries3[14].addRow(entries2[2], 16, 122);
            entries3[15] = new GameMenu(4, 97, 135, 2);
            entries3[15].addRow(entries2[2], 17, 136);
            entries3[15].setW(1, -1, 80000, 1000);
            entries3[16] = new GameMenu(5, 161, 126, 2);
            entries3[16].setX(1, 125, 30000, 0);
            entries3[17] = new GameMenu(6, 161, 121, 2);
            entries3[17].setVerticalRange(120, 0);
            entries3[17].addRow(entries2[3], 18, 122);
            entries3[17].addRow(entries2[3], 18, 123);
            entries3[18] = new GameMenu(3, 161, 130, 2);
            entries3[18].addRow(entries2[3], 19, 132);
            entries3[18].setHighlightRect(1, 9, 85000, 0);
            entries3[18].setLabelSpan(6, 7);
            entries3[19] = new GameMenu(5, 161, 133, 2);
            entries3[19].setX(1, 134, 30000, 1200);
            entries3[19].setLabelSpan(6, 7);
            GameMenu.setHighlightData(highlightKey, 16, 17);
            entries3[20] = new GameMenu(2, 3, 99, 1);
            entries3[20].setLabelSpan(2, 2);
            entries3[20].addRow(codeTables[0], 7, 101);
            entries3[20].addRow(codeTables[1], 8, 102);
            entries3[20].addRow(codeTables[2], 9, 103);
            entries3[20].setBounds(100, 3, 5000);
            entries3[21] = new GameMenu(2, 5, 99, 1);
            entries3[21].addRow(codeTables[0], 7, 101);
            entries3[21].addRow(codeTables[1], 8, 102);
            entries3[21].addRow(codeTables[2], 9, 103);
            entries3[21].setBounds(100, 3, 5200);
            entries3[22] = new GameMenu(2, 9, 99, 1);
            entries3[22].addRow(codeTables[0], 7, 101);
            entries3[22].addRow(codeTables[1], 8, 102);
            entries3[22].addRow(codeTables[2], 9, 103);
            entries3[22].setBounds(100, 3, 5300);
            entries3[23] = new GameMenu(5, 97, 126, 2);
            entries3[23].setLabelSpan(2, 2);
            entries3[23].setX(1, 125, 28000, 0);
            entries3[24] = new GameMenu(4, 97, 135, 2);
            entries3[24].addRow(entries2[3], 20, 136);
            entries3[24].setW(1, -1, 120000, 0);
            entries3[25] = new GameMenu(6, 97, 121, 2);
            entries3[25].setVerticalRange(120, 4500);
            entries3[25].addRow(entries2[3], 21, 122);
            entries3[25].addRow(entries2[3], 21, 123);
            entries3[25].addRow(entries2[3], 21, 124);
            entries3[26] = new GameMenu(5, 161, 126, 2);
            entries3[26].setX(1, 125, 30000, 0);
            entries3[27] = new GameMenu(4, 161, 135, 2);
            entries3[27].addRow(entries2[5], 22, 136);
            entries3[27].setW(1, -1, 90000, 0);
            entries3[28] = new GameMenu(3, 161, 130, 2);
            entries3[28].addRow(entries2[5], 23, 132);
            entries3[28].setHighlightRect(1, 11, 140000, 0);
            entries3[28].setLabelSpan(6, 7);
            entries3[29] = new GameMenu(5, 161, 133, 2);
            entries3[29].setX(1, 134, 28000, 0);
            entries3[30] = new GameMenu(3, 161, 137, 2);
            entries3[30].addRow(entries2[5], 24, 139);
            entries3[30].setHighlightRect(1, 11, 130000, 5500);
            GameMenu.setHighlightData(highlightKey, 18, 19);
            entries3[31] = new GameMenu(2, 3, 99, 1);
            entries3[31].setLabelSpan(3, 3);
            entries3[31].addRow(frameTables[0], 10, 101);
            entries3[31].addRow(frameTables[1], 11, 102);
            entries3[31].addRow(frameTables[2], 12, 103);
            entries3[31].setBounds(100, 3, 6000);
            entries3[32] = new GameMenu(2, 5, 99, 1);
            entries3[32].addRow(frameTables[0], 10, 101);
            entries3[32].addRow(frameTables[1], 11, 102);
            entries3[32].addRow(frameTables[2], 12, 103);
            entries3[32].setBounds(100, 3, 6000);
            entries3[33] = new GameMenu(2, 9, 99, 1);
            entries3[33].addRow(frameTables[0], 10, 101);
            entries3[33].addRow(frameTables[1], 11, 102);
            entries3[33].addRow(frameTables[2], 12, 103);
            entries3[33].setBounds(100, 3, 6000);
            entries3[34] = new GameMenu(2, 17, 99, 1);
            entries3[34].addRow(frameTables[0], 10, 101);
            entries3[34].addRow(frameTables[1], 11, 102);
            entries3[34].addRow(frameTables[2], 12, 103);
            entries3[34].setBounds(100, 3, 6000);
            entries3[35] = new GameMenu(5, 97, 126, 2);
            entries3[35].setLabelSpan(3, 3);
            entries3[35].setX(1, 125, 30000, 0);
            entries3[36] = new GameMenu(3, 97, 130, 2);
            entries3[36].addRow(entries2[1], 25, 132);
            entries3[36].setHighlightRect(1, 13, 180000, 0);
            entries3[37] = new GameMenu(4, 97, 135, 2);
            entries3[37].addRow(entries2[6], 26, 136);
            entries3[37].setW(1, -1, 90000, 0);
            entries3[38] = new GameMenu(5, 97, 133, 2);
            entries3[38].setX(1, 134, 35000, 0);
            entries3[39] = new GameMenu(6, 97, 121, 2);
            entries3[39].setVerticalRange(120, 90000);
            entries3[39].addRow(entries2[1], 27, 122);
            entries3[39].addRow(entries2[6], 28, 123);
            entries3[39].addRow(entries2[7], 29, 124);
        }

        if (unitTypes == null) {
            unitTypes = new GameMenu[32];
            int[] highlightKey = {4, -1};
            unitTypes[0] = new GameMenu(11, 3, 99, 3);
            unitTypes[0].setLabelSpan(4, 2);
            unitTypes[0].addRow(codeTable3[0], 33, 160);
            unitTypes[0].visibleCount = 6;
            unitTypes[1] = new GameMenu(11, 3, 99, 3);
            unitTypes[1].setLabelSpan(4, 2);
            unitTypes[1].addRow(codeTable3[0], 33, 160);
            unitTypes[1].addRow(codeTable3[1], 34, 161);
            unitTypes[1].visibleCount = 6;
            unitTypes[2] = new GameMenu(11, 3, 99, 3);
            unitTypes[2].setLabelSpan(4, 2);
            unitTypes[2].addRow(codeTable3[0], 33, 160);
            unitTypes[2].addRow(codeTable3[1], 34, 161);
            unitTypes[2].addRow(codeTable3[2], 35, 162);
            unitTypes[2].visibleCount = 6;
            unitTypes[3] = new GameMenu(11, 3, 99, 3);
            unitTypes[3].setLabelSpan(4, 2);
            unitTypes[3].addRow(tierTable[0], 36, 160);
            unitTypes[3].visibleCount = 10;
            unitTypes[4] = new GameMenu(11, 3, 99, 3);
            unitTypes[4].setLabelSpan(4, 2);
            unitTypes[4].addRow(tierTable[0], 36, 160);
            unitTypes[4].addRow(tierTable[1], 37, 161);
            unitTypes[4].visibleCount = 10;
            unitTypes[5] = new GameMenu(11, 3, 99, 3);
            unitTypes[5].setLabelSpan(4, 2);
            unitTypes[5].addRow(tierTable[0], 36, 160);
            unitTypes[5].addRow(tierTable[1], 37, 161);
            unitTypes[5].addRow(tierTable[2], 38, 162);
            unitTypes[5].visibleCount = 10;
            unitTypes[6] = new GameMenu(11, 3, 99, 3);
            unitTypes[6].setLabelSpan(4, 2);
            unitTypes[6].addRow(tableA[0], 39, 160);
            unitTypes[6].visibleCount = 15;
            unitTypes[7] = new GameMenu(11, 3, 99, 3);
            unitTypes[7].setLabelSpan(4, 2);
            unitTypes[7].addRow(tableA[0], 39, 160);
            unitTypes[7].addRow(tableA[1], 40, 161);
            unitTypes[7].visibleCount = 15;
            unitTypes[8] = new GameMenu(11, 3, 99, 3);
            unitTypes[8].setLabelSpan(4, 2);
            unitTypes[8].addRow(tableA[0], 39, 160);
            unitTypes[8].addRow(tableA[1], 40, 161);
            unitTypes[8].addRow(tableA[2], 41, 162);
            unitTypes[8].visibleCount = 15;
            unitTypes[9] = new GameMenu(11, 3, 99, 3);
            unitTypes[9].setLabelSpan(4, 2);
            unitTypes[9].addRow(tableB[0], 42, 160);
            unitTypes[9].visibleCount = 15;
            unitTypes[10] = new GameMenu(11, 3, 99, 3);
            unitTypes[10].setLabelSpan(4, 2);
            unitTypes[10].addRow(tableB[0], 42, 160);
            unitTypes[10].addRow(tableB[1], 43, 161);
            unitTypes[10].visibleCount = 15;
            unitTypes[11] = new GameMenu(11, 3, 99, 3);
            unitTypes[11].setLabelSpan(4, 2);
            unitTypes[11].addRow(tableB[1], 42, 160);
            unitTypes[11].addRow(tableB[1], 43, 161);
            unitTypes[11].addRow(tableB[2], 44, 162);
            unitTypes[11].visibleCount = 15;
            GameMenu.setHighlightData(highlightKey, 20, -1);
            unitTypes[12] = new GameMenu(8, 161, 155, 0);
            unitTypes[12].viewBottom = 156;
            unitTypes[13] = new GameMenu(9, 161, 151, 3);
            unitTypes[13].setCursor(152);
            unitTypes[14] = new GameMenu(10, 3, 101, 0);
            unitTypes[14].viewBottom = 100;
            unitTypes[15] = new GameMenu(10, 5, 101, 0);
            unitTypes[15].viewBottom = 100;
            GameMenu.setHighlightData(highlightKey, 21, -1);
            unitTypes[16] = new GameMenu(8, 161, 155, 0);
            unitTypes[16].viewBottom = 156;
            unitTypes[17] = new GameMenu(9, 161, 151, 3);
            unitTypes[17].setCursor(152);
            unitTypes[18] = new GameMenu(10, 3, 101, 0);
            unitTypes[18].viewBottom = 100;
            unitTypes[19] = new GameMenu(10, 5, 101, 0);
            unitTypes[19].viewBottom = 100;
            unitTypes[20] = new GameMenu(10, 5, 101, 0);
            unitTypes[20].viewBottom = 100;
            GameMenu.setHighlightData(highlightKey, 22, -1);
            unitTypes[21] = new GameMenu(8, 161, 155, 0);
            unitTypes[21].viewBottom = 156;
            unitTypes[22] = new GameMenu(9, 161, 151, 3);
            unitTypes[22].setCursor(152);
            unitTypes[23] = new GameMenu(10, 3, 101, 0);
            unitTypes[23].viewBottom = 100;
            unitTypes[24] = new GameMenu(10, 5, 101, 0);
            unitTypes[24].viewBottom = 100;
            unitTypes[25] = new GameMenu(10, 5, 101, 0);
            unitTypes[25].viewBottom = 100;
            GameMenu.setHighlightData(highlightKey, 23, -1);
            unitTypes[26] = new GameMenu(8, 161, 155, 0);
            unitTypes[26].viewBottom = 156;
            unitTypes[27] = new GameMenu(9, 161, 151, 3);
            unitTypes[27].setCursor(152);
            unitTypes[28] = new GameMenu(10, 3, 101, 0);
            unitTypes[28].viewBottom = 100;
            unitTypes[29] = new GameMenu(10, 5, 101, 0);
            unitTypes[29].viewBottom = 100;
            unitTypes[30] = new GameMenu(10, 5, 101, 0);
            unitTypes[30].viewBottom = 100;
            unitTypes[31] = new GameMenu(10, 5, 101, 0);
            unitTypes[31].viewBottom = 100;
        }
    }
    
    public static void activateEntries() {
        if(currentIndex3 == 0) {
           seekNextMarker(false);
        }
  
        int row;
        for(row = 0; row < stepTable.length; ++row) {
           if(stepTable[row][0] == 0) {
              entries3[stepTable[row][3]].sendingMode = true;
           } else if(stepTable[row][0] == 3) {
              bonus = stepTable[row][2];
           }
        }
  
        for(row = 0; row < unitTable.length; ++row) {
           if(unitTable[row][0] == 0) {
              unitTypes[unitTable[row][3]].sendingMode = true;
           }
        }
  
     }

    public static void resetFlags() {
        for(int index = 0; index < GameMenu.visitedFlags.length; ++index) {
           GameMenu.visitedFlags[index] = true;
        }
  
     }

    // The char at offset holds the count; each following char is one value, with chars above 0x7FFF standing for negatives.
    public static int[] readIntArray(int offset, String data) {
        int count = data.charAt(offset);
        int[] values = new int[count];
        int pos = offset + 1;
  
        for(int index = 0; index < count; ++index) {
           int value = data.charAt(pos++);
           if(value > '\u7fff') {
              value = '\u7fff' - value;
           }
  
           values[index] = value;
        }
  
        return values;
     }

    public static void startLevel(int first, int second) {
        drawGauge(first, second);
        Engine.setFrozen(true);
        Engine.setView(34, 1000);
        Engine.setActive(false);
     }

    public BattleScreen(int newGameMode, int newFlagBits) {
        this();
        this.lastCount = 42;
        this.lastHeight = 1000;
        alertTimer = -1;
        gameMode = newGameMode;
        flagBits = newFlagBits;
        new GameMap();
     }

    public final void loadSettings() {
        this.lastCount = Engine.viewX;
        this.lastHeight = Engine.viewY;
     }

    public final void applySettings() {
        Engine.setView(this.lastCount, this.lastHeight);
        Engine.refresh();
     }

    private void syncCounter() {
        counterValue = this.baseSpeed;
     }

    public static void setLevel(int level) {
        currentLevel = level;
     }

    public BattleScreen(boolean unused) {}

    public BattleScreen() {
        this(false);
        this.attackTimer = -1;
        this.animStep = -1;
        this.cachedC = -1;
        this.anchorX = -1;
     }

    public final boolean reset() {
        this.backgroundSprite = null;
        GameMap.reset();
        this.clearState();
        Engine.clearBuffers();
        System.gc();
        return true;
     }

    public static boolean checkCurrent() {
        int savedCursor = cursor;
        seekMarkerOfType(getSecondaryKind());
        boolean complete = isComplete();
        cursor = savedCursor;
        return complete;
     }

    public static int getCurrentKind() {
        return stepTable[cursor][1];
     }

    public static int getCurrentValue2() {
        return stepTable[cursor][2];
     }

    public static int getSecondaryKind() {
        return unitTable[anchorIndex][1];
     }

    public static int getNextIndex() {
        return getFlagsHigh();
     }

    public static int getLimit2() {
        return 1000;
     }

    public static void captureSeed() {
        startTime = Engine.getFrameTick();
     }

    public static void addBonus() {
        bonus += 1000;
     }
    
}
