package unnamed;

import java.util.Vector;

public final class BattleScreen
{
    // intro script rows: {step id, argument}; a zero id closes the current intro stage
    private static final int[][] stepTable2;
    public static int areaW;
    public static int areaH;

    public static int baseY;
    public static int baseX;
    public static int iconSize;
    public static boolean finished;
    public static int startTime;
    public static int lastEventTime;

    public static int flags;
    public static int flagBits;

    public static int mode;
    public static int bufferSize;
    public static int colorCount;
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

    public static GameMenu[] level;
    public static boolean hintShown;

    public static boolean ready;
    public static boolean exitRequested;
    public static int moveState;

    public static int anchorIndex;
    public static GameMenu[] unitTypes;

    public static int savedX;
    public static int lastIndex;
    public static int lastResult;
    public static int previousBest;

    public static Vector listeners;
    private boolean paused;
    private int lastTickTime;
    private ArrowSign arrowSign;
    public boolean hasFocus;
    public boolean forced;
    public boolean attackRequested;
    
    public int stepCounter;
    public int lastHeight;

    public Actor camera;
    public boolean active;
    public int savedCounter;
    public Handling[] blocks;
    public Handling[] pickups;
    public int adjustX;
    public int healthValue;
    public Racer inventory;
    
    public final void update()
    {
        adjustX = 0;
        if (mode != 12 && mode != 13 && mode != 14 && mode != 9)
            Screen.tick();

        if ((mode == 11 || mode == 12 || mode == 13 || mode == 14) && !Screen.isPaused())
        {
            int timeValue = Screen.frameDelta();
            Game.beginFrame();
            camera.update(timeValue);
            updateSprites(timeValue);
            refreshTargets(camera, timeValue);
            rankUnits();
            Game.focusOn(inventory != null ? inventory : camera, false);
            if (arrowSign != null)
                arrowSign.advance(false);
        }

        if ((gameMode == 1 || gameMode == 2) && !paused)
        {
            int flags = getSub();
            if ((flags & 0x80) != 0)
            {
                int time = Screen.currentTime();
                if (lastTickTime != -1)
                {
                    int delay;
                    int val1;
                    int val2;
                    switch (flags)
                    {
                        case 129:
                            delay = 5000; val1 = 1; val2 = 1; break;
                        case 130:
                            delay = 4000; val1 = 2; val2 = 2; break;
                        case 131:
                            delay = 3000; val1 = 2; val2 = 2; break;
                        case 132:
                            delay = 2000; val1 = 1; val2 = 1; break;
                        default:
                            delay = 0; val1 = 0; val2 = 0; break ;
                    }

                    if (time - lastTickTime >= delay)
                    {
                        counterValue++;
                        lastTickTime = time;
                    }

                    if (camera.arrived)
                        counterValue += val1;
                    if (camera.airborne)
                        counterValue += val2;

                    if (counterValue > 100)
                        counterValue = 100;

                    if (!finished && counterValue == 100)
                    {
                        Screen.playEffect(5, 1 | Screen.effectFlags, false);
                        healthValue = (getCurrent().maxHealth - healthValue) + healthValue;
                        if (healthValue > getCurrent().maxHealth)
                            healthValue = getCurrent().maxHealth;
                        finished = true;
                        if (getCurrentValue() == 2)
                            active = true;
                    }
                }
                else
                {
                    lastTickTime = time;
                }
            }
        }

        if (mode == 9) {
        	int gameMode = getCurrentValue();
            if ((BattleScreen.gameMode == 1 && !hintShown) || (BattleScreen.gameMode == 2 && 
            		gameMode == 2 && !ready) || (BattleScreen.gameMode == 2 && (gameMode == 3 || 
            				gameMode == 5 || gameMode == 4 || gameMode == 6) && !exitRequested)) {
	            if (!Screen.isMessageActive())
	            {
	                Screen.playMusic(34, 1000);
	                String text = Screen.getText(308);
	                int border = areaW - 10;
	                String[] fragments = Screen.wrapText(text, 5, border + 5);
	                int centerY = (Screen.screenHeight - ((fragments.length * (Screen.fontHeight + 3)) - 3)) / 2;
	                if (text != null)
	                    Screen.showMessage(text, 5, centerY, border, 1000);
	            }
            }
            else
            {
                mode = 10;
            }
        }
        else if (mode == 10)
        {
            if (getCurrentValue() == 2)
            {
                int viewMode = getCurrent().viewSetting;
                camera.setMode(viewMode);
                for (int index = 0; index < blocks.length; index++)
                    blocks[index].setMode(viewMode);
                rankUnits();
            }
            if (arrowSign != null)
                arrowSign.advance(false);

            if (!Screen.isMessageActive())
            {
                countdown--;
                if (countdown >= 0)
                {
                    int state = getCurrentValue();

                    if (state != 2 && state != 8 && state != 9 && state != 10)
                        countdown = 0;

                    int x = areaW >> 4;
                    int width = areaW - (x << 1);
                    int y = baseY + (areaH >> 4);
                    String s;
                    if (countdown > 0)
                    {
                        s = "" + countdown;
                        Screen.playEffect(1, countdown + 1 | Screen.effectFlags, false);
                    }
                    else
                    {
                        s = Screen.getText(326);
                        Screen.playEffect(2, 1 | Screen.effectFlags, false);
                    }
                    Screen.showMessage(s, x, y, width, 1000);
                }
                else
                {
                    mode = 11;
                    captureSeed();
                }
            }
        }
        else if (mode == 11)
        {
        	if (!Screen.isPaused() && mode == 11)
        	{
        	    rules:
        	    {
        		switch (gameMode)
        		{
        			case 1:
        			    break;
        			case 2:
        			{
                        int current = getCurrentValue();
                        if (current == 0)
                        {
                            if (!camera.crossedLine && !forced)
                            {
                                if (camera.eliminated || attackRequested)
                                {
                                    syncCounter();
                                    enterState(14, 84);
                                }
                            }
                            else
                            {
                                saveProgress(false);
                                counterValue = 0;
                                enterState(12, 85);
                            }
                            break rules;
                        }
                        if (current == 1)
                        {
                            if (blocks != null)
                            {
                                boolean flagged = false;
                                boolean allReady = true;
                                for (int index = 0; index < blocks.length; index++)
                                {
                                    if (blocks[index].crossedLine)
                                        flagged = true;
                                    if (!blocks[index].eliminated)
                                        allReady = false;
                                }
                                if (allReady || forced)
                                    enterState(12, 82);
                                else if (flagged || attackRequested)
                                    enterState(13, 83);
                            }
                            break rules;
                        }
                        break;
        			}
        			case 3:
        			{
                        int state = getCurrentValue();
                        GameMenu menu = getCurrent();
                        if (state == 11)
                        {
                            if (blocks != null)
                            {
                                boolean anyFinished = false;
                                boolean allOut = true;
                                for (int index = 0; index < blocks.length; index++)
                                {
                                    if (blocks[index].crossedLine)
                                        anyFinished = true;
                                    if (!blocks[index].eliminated)
                                        allOut = false;
                                }

                                if (!allOut && !forced)
                                {
                                    if (anyFinished || attackRequested)
                                        enterState(13, 52);
                                }
                                else
                                {
                                    int elapsed = Screen.currentTime() - startTime;
                                    lastResult = elapsed;
                                    previousBest = menu.bestTime;
                                    if (elapsed >= menu.bestTime && menu.bestTime != 0 && !forced)
                                    {
                                        enterState(13, 52);
                                    }
                                    else
                                    {
                                        menu.bestTime = elapsed;
                                        enterState(12, 51);
                                    }
                                }
                            }
                            break rules;
                        }
                        break;
        			}
        			default:
        			    break rules;
        		}

                int state = getCurrentValue();
                switch (state)
                {
                    case 2:
                        if (camera.currentTarget != -1 && !forced)
                        {
                            if (attackRequested)
                                enterState(13, 83);
                            else if (camera.eliminated)
                            {
                                syncCounter();
                                enterState(14, 84);
                            }
                        }
                        else if (camera.rank != 1 && !forced)
                            enterState(13, 83);
                        else
                            enterState(12, 82);
                        break;
                    case 8:
                        if (camera.goalReached || forced)
                        {
                            GameMenu menu = getCurrent();
                            int elapsed = Screen.currentTime() - startTime;
                            lastResult = elapsed;
                            previousBest = menu.bestTime;
                            if (elapsed >= menu.bestTime && menu.bestTime != 0 && !forced)
                            {
                                enterState(13, 52);
                            }
                            else
                            {
                                enterState(12, 51);
                                menu.bestTime = elapsed;
                            }
                        }
                        else
                        if (attackRequested)
                            enterState(13, 52);
                        break;
                    case 9:
                    {
                        int elapsed = Screen.currentTime() - startTime;
                        // pickups are released one by one at these times
                        int[] releaseTimes = new int[] { 0, 30000, 60000 };
                        int count = releaseTimes.length;
                        if (pickups.length < count)
                            count = pickups.length;
                        for (int j = 0; j < count; j++)
                        {
                            if (!pickups[j].isActive() && elapsed >= releaseTimes[j])
                            {
                                pickups[j].released = true;
                                break;
                            }
                        }
                        if (camera.eliminated || forced)
                        {
                            GameMenu menu = getCurrent();
                            lastResult = elapsed;
                            previousBest = menu.bestTime;
                            if (elapsed <= menu.bestTime && menu.bestTime != 0 && !forced)
                            {
                                enterState(13, 52);
                            }
                            else
                            {
                                enterState(12, 51);
                                menu.bestTime = elapsed;
                            }
                        }
                        else if (attackRequested)
                            enterState(13, 52);
                        break;
                    }
                    case 10:
                        if (camera.currentTarget == -1 || forced)
                        {
                            GameMenu menu = getCurrent();
                            lastResult = camera.raceTime;
                            previousBest = menu.bestTime;
                            if (camera.raceTime >= menu.bestTime && menu.bestTime != 0 && !forced)
                            {
                                enterState(13, 52);
                            }
                            else
                            {
                                enterState(12, 51);
                                menu.bestTime = camera.raceTime;
                            }
                        }
                        else if (attackRequested)
                            enterState(13, 52);
                        break;
                    case 4:
                    {
                        GameMenu menu = getCurrent();
                        int next;
                        int msg;
                        if (menu.targetType != 2)
                        {
                            if (menu.targetType != 1)
                                break;
                            if (Screen.currentTime() - startTime > getCurrent().timeLimit || forced)
                            {
                                next = 12;
                                msg = 86;
                            }
                            else
                            {
                                if (!camera.eliminated && !attackRequested)
                                    break;
                                if (getFlagsHigh() != 2)
                                {
                                    next = 13;
                                    msg = 83;
                                }
                                else
                                {
                                    msg = 84;
                                    syncCounter();
                                    next = 14;
                                }
                            }
                        }
                        else if (camera.objectiveDone || forced)
                        {
                            msg = 86;
                            next = 12;
                        }
                        else
                        {
                            if (!camera.eliminated && !attackRequested)
                                break;
                            if (getFlagsHigh() != 2)
                            {
                                msg = 83;
                                next = 13;
                            }
                            else
                            {
                                msg = 84;
                                syncCounter();
                                next = 14;
                            }
                        }
                        enterState(next, msg);
                        break;
                    }
                    case 5:
                    {
                        int elapsed = Screen.currentTime() - startTime;
                        if (!camera.goalReached && !forced)
                        {
                            if (elapsed <= getCurrent().timeLimit && !attackRequested)
                                break;
                            if (getFlagsHigh() == 2)
                            {
                                syncCounter();
                                enterState(14, 84);
                            }
                            else
                                enterState(13, 325);
                        }
                        else
                            enterState(12, 86);
                        break;
                    }
                    case 6:
                        if (!camera.hasPrize && !forced)
                        {
                            if (blocks != null)
                            {
                                for (int index = 0; index < blocks.length; index++)
                                {
                                    if (blocks[index].hasPrize || attackRequested)
                                    {
                                        if (getFlagsHigh() == 2)
                                        {
                                            syncCounter();
                                            enterState(14, 83);
                                        }
                                        else
                                            enterState(13, 83);
                                        break;
                                    }
                                }
                            }
                        }
                        else
                            enterState(12, 86);
                        break;
                    case 3:
                        if (blocks != null)
                        {
                            boolean allOut = true;
                            for (int index = 0; index < blocks.length; index++)
                            {
                                if (!blocks[index].eliminated)
                                {
                                    allOut = false;
                                    break;
                                }
                            }
                            if (allOut || forced)
                                enterState(12, 86);
                            GameMenu menu = getCurrent();
                            if (menu.goalType == 2)
                            {
                                boolean allDone = true;
                                for (int index = 0; index < blocks.length; index++)
                                {
                                    if (blocks[index].state != 1)
                                    {
                                        allDone = false;
                                        break;
                                    }
                                }
                                if (allDone || attackRequested)
                                {
                                    if (getFlagsHigh() == 2)
                                    {
                                        syncCounter();
                                        enterState(14, 84);
                                    }
                                    else
                                        enterState(13, 83);
                                }
                            }
                            else if (menu.goalType == 1 && (Screen.currentTime() - startTime > getCurrent().timeLimit || attackRequested))
                            {
                                if (getFlagsHigh() == 2)
                                {
                                    syncCounter();
                                    enterState(14, 84);
                                }
                                else
                                    enterState(13, 325);
                            }
                        }
                        break;
                }
        	    }
        	}
        }
        else if (mode == 12)
        {
            paused2 = false;
            if (getCurrentValue() != 0)
                camera.animate(Screen.frameDelta());
        }
        else if (mode == 13 || mode == 14)
        {
            camera.animate(Screen.frameDelta());
        }
        else if (mode == 15)
        {
            closeLevel();
        }

        if (mode == 1)
        {
            int s25 = Screen.frameDelta();
            Game.beginFrame();
            switch (bufferSize)
            {
                case 0:
                    bufferSize = 2;
                    colorCount = 0;
                    break;

                case 1:
                    if (!Screen.isMessageActive())
                    {
                        initLevel();
                        bufferSize = 2;
                        colorCount = 0;
                        camera.reset();
                        drawPath(camera, getCurrent().startPath);
                        camera.halt();
                        camera.setTarget(blocks[0], 2);

                        if (blocks != null)
                        {
                            Screen.startFade(1000);
                            for (int index = 0; index < blocks.length; index++)
                            {
                                blocks[index].reset();
                                blocks[index].crossedLine = false;
                                drawPath(blocks[index], getCurrent().opponentPaths[index]);
                            }
                        }
                    }
                    else
                    {
                        camera.animate(s25);
                    }
                    camera.update(s25);
                    updateSprites(s25);
                    refreshTargets(camera, s25);
                    Game.focusOn(camera, false);
                    break;

                case 2:
                case 5:
                case 7:
                    if (!Screen.isMessageActive() && !Screen.isFading())
                    {
                        int v = stepTable2[colorCount][0];
                        int kr = stepTable2[colorCount][1];
                        if (v == 0)
                        {
                            if (bufferSize == 2)
                            {
                                camera.halt();
                                camera.setRotation(0);
                                camera.locked = false;
                                bufferSize = 3;
                            }
                            if (bufferSize == 7)
                            {
                                if ((pickups != null) && (pickups.length > 2))
                                {
                                    pickups[1].sendCommand(-1, -1, 0, false);
                                    pickups[2].sendCommand(-1, -1, 0, false);
                                }
                                drawPath(camera, 89);
                                flags = 258;
                                Game.controls.apply(false, true);
                                flags = 4;
                                Game.controls.apply(true, true);
                                flags = 70;
                                camera.setTarget(blocks[0], 0);
                                camera.halt();
                                bufferSize = 8;
                            }
                            if (bufferSize == 5)
                            {
                                bufferSize = 7;
                                if ((pickups != null) && (pickups.length > 2))
                                {
                                    bufferSize = 6;
                                    Game.startCue(52, 0);
                                    camera.reset();
                                    drawPath(camera, 12);
                                    pickups[1].sendCommand(-1, 13, 0, false);
                                    pickups[2].sendCommand(-1, 14, 0, false);
                                    blocks[0].sendCommand(-1, -1, 0, false);
                                }
                            }
                        }
                        else
                        {
                            drawGauge(v, kr);
                        }
                        colorCount++;
                    }
                    camera.refresh();
                    if ((pickups != null) && (pickups.length > 2))
                    {
                        pickups[1].refresh();
                        pickups[2].refresh();
                    }
                    blocks[0].refresh();
                    break;

                case 3:
                    camera.update(s25);
                    updateSprites(s25);
                    refreshTargets(camera, s25);
                    Game.focusOn(camera, false);
                    if (camera.crossedLine)
                    {
                        bufferSize = 5;
                        if ((blocks != null) && (blocks.length > 0))
                        {
                            bufferSize = 4;
                            Game.startCue(51, 0);
                            drawPath(blocks[0], 11);
                            blocks[0].sendCommand(-1, 11, 0, false);
                            blocks[0].setRotation(3600);
                        }
                        break;
                    }
                    if (blocks != null)
                    {
                        for (int index = 0; index < blocks.length; index++)
                        {
                            if (blocks[index].crossedLine)
                            {
                                drawGauge(67, 2);
                                bufferSize = 1;
                            }
                        }
                    }
                    break;

                case 4:
                    if (blocks != null)
                    {
                        camera.animate(s25);
                        blocks[0].setRotation(3600);
                        blocks[0].animate(s25);
                        camera.update(s25);
                        updateSprites(s25);
                        if (!blocks[0].arrived)
                            break;
                    }
                    Screen.startFade(1000);
                    bufferSize = 5;
                    break;

                case 6:
                    camera.locked = true;
                    blocks[0].setRotation(0);
                    blocks[0].locked = false;
                    camera.update(s25);
                    updateSprites(s25);
                    if ((pickups[1].distance < 10) && (pickups[2].distance < 10))
                    {
                        Screen.startFade(1000);
                        bufferSize = 7;
                    }
                    break;

                case 8:
                    if (Game.isSettled())
                    {
                        mode = 11;
                        bufferSize = 9;
                        paused2 = true;
                        camera.crossedLine = false;
                    }
                    break;

                default:
                    mode = 11;
                    camera.crossedLine = false;
                    break;
            }

            if (forced)
                mode = 11;
        }

        if (mode == 5)
        {
            Game.beginFrame();
            refreshTargets(camera, 0);
            if (Game.isSettled())
                mode = 11;
        }
        Game.updateScene(camera, pickups, blocks);
    }

    private void initLevel()
    {
        savedCounter = counterValue;
        switch (gameMode)
        {
            case 2:
                if (getCurrentValue() == 2)
                    counterValue += 15;
                break;
                
            case 1:
                counterValue = 0;
                break;
        }

        finished = false;
        Screen.clearMessages();
        Screen.clearEffects();
        camera.halt();
        if (blocks != null)
        {
            for (int i1 = 0; i1 < blocks.length; i1++)
                blocks[i1].halt();
        }
        Game.focusOn(camera, true);
        mode = 11;

        boolean fullGameLevel = (flagBits & 0x80) != 0;
        
        if (gameMode == 2 && !fullGameLevel && currentIndex3 == 0)
        {
            Game.startIntro();
            mode = 1;
            bufferSize = 0;
            camera.setTarget(blocks[0], 2);
            colorCount = 0;
        }

        if (fullGameLevel)
        {
            countdown = 4;
            mode = 9;
            flags = 8;
            flags |= 2;
            Game.controls.apply(true, true);

            if (getCurrent().controlType != 2)
                flags |= 4;
        }
        else
        {
            int newFlags;
            if (mode != 1)
            {
                flags = 258;
                Game.controls.apply(false, true);
                flags = 4;
                Game.controls.apply(true, true);
                newFlags = 70;
            }
            else
            {
                newFlags = 0;
            }
            flags = newFlags;
        }

        Screen.resetInput();
        captureSeed();
        lastTickTime = -1;
        flags |= 0x30;
        Game.getTimer().reset();
    }

    private void enterState(int mode, int msgIndex)
    {
        if (mode == 12)
        {
            int goalAnim = (gameMode == 2 ? 1000 : 71);
            Screen.playMusic(34, goalAnim);
            if ((flagBits & 0x80) == 0)
            {
                // credit bonus for the time left below the limit
                int[] tbl = new int[] { 120000, 240000, 480000, 960000, 1920000 };
                int idx = (flagBits & 15) - 1;
                int x = Screen.currentTime() - startTime;
                if (x <= tbl[idx])
                    Screen.credits += (tbl[idx] - x) * (9 - (Screen.player.upgrades.primary + Screen.player.upgrades.secondary + Screen.player.upgrades.tertiary)) / 100;
            }
            GameMenu menu = getCurrent();
            switch (gameMode)
            {
                case 1:
                    lastIndex = savedX;
                    break;
                    
                case 2:
                    menu.completed = true;
                    bonus += menu.reward;
                    if (counterValue > 75)
                        counterValue = 75;
                    break;
                    
                case 3:
                    menu.completed = true;
                    break;
            }
            this.mode = mode;
        }
        else if (mode == 13 || mode == 14)
        {
            Screen.playMusic(34, 71);
            this.mode = mode;
        }
        lastEventTime = Screen.currentTime();

        Screen.showBanner(Screen.getText(msgIndex), baseX, baseY + (areaH >> 2), iconSize, 7000);

        boolean simpleRules = getCurrentValue() == 1 || getCurrentValue() == 0;
        if (!simpleRules)
        {
            if (pickups != null)
            {
                for (int i4 = 0; i4 < pickups.length; i4++)
                {
                    pickups[i4].state = 1;
                    pickups[i4].sendCommand(-15, -1, 0, false);
                }
            }
            if (((getCurrentValue() == 4)) && (blocks != null))
            {
                for (int i4 = 0; i4 < blocks.length; i4++)
                {
                    blocks[i4].state = 1;
                    blocks[i4].sendCommand(-15, -1, 0, false);
                }
            }
        }
    }
}
