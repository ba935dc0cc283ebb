package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GarageTest {
    @Test
    public void carSelectLocksUnwonCarsAndThePaintShopSellsAColourTheRaceUses() throws Exception {
        Emulator.startAtMainMenu();
        // Sets progress as if the tutorial were done, under the same lock the other tests use.
        synchronized (GameCanvas.menu) {
            // after the tutorial: its car is owned, the career is in Los Angeles with $150
            BattleScreen.careerLevels[0].sendingMode = true;
            GameMenu.unlockedCars[0] = true;
            BattleScreen.careerCityRow = 2;
            BattleScreen.careerRow = 2;
            BattleScreen.cash = 150;
        }
        // Career, then Garage.
        Emulator.choose(1);
        Emulator.pick(2); // Garage
        assertEquals(35, Emulator.screen());
        Emulator.pick(0); // Cars
        assertEquals(36, Emulator.screen());
        Emulator.press(Emulator.RIGHT);
        // Selecting a car that has not been won leaves selectedCar at 0.
        Emulator.press(Emulator.SOFT_LEFT); // the second car is not won yet
        assertEquals(0, BattleScreen.selectedCar);
        Emulator.press(Emulator.SOFT_RIGHT);

        Emulator.pick(1); // Paint shop: the welcome on the first visit
        assertEquals(34, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(37, Emulator.screen());
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("buy this colour?", 38, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(37, Emulator.screen());
        // 150 − 100 = 50, so this colour costs 100. The next one costs more than the 50 left,
        // which leads to screen 39.
        assertEquals(50, BattleScreen.cash);
        assertEquals(1, BattleScreen.selectedPaint);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("not enough money", 39, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, BattleScreen.selectedPaint);

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.pick(0); // Jobs: the first job, in the car with the new colour
        Emulator.finishRace(Emulator.WIN);
        // findSlot(0, 1) is the sprite frame for car 0 in paint 1, so the race drew the car in the
        // bought colour.
        assertEquals(GameCanvas.findSlot(0, 1), GameCanvas.currentBattle.playerCar.frameIndex);
    }
}
