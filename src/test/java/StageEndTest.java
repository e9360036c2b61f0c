import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.Test;

public class StageEndTest {

    /** Script command 81 with 3 ends the last stage: the intro (45) of the next, in range of directionTable. */
    @Test
    public void clearingTheLastStageLeadsToAnIntroInsideTheStageTable() throws Exception {
        BattleEngine.levelIndex = 7;
        BattleEngine.applyEffect(4, null, 81, 0, 0, 0, new short[] {3});
        Method refreshAll = BattleEngine.class.getDeclaredMethod("refreshAll", int.class);
        refreshAll.setAccessible(true);
        refreshAll.invoke(null, 67);
        assertEquals(45, BattleEngine.nextState);
        assertEquals(8, BattleEngine.burstCount);
        assertEquals(8, BattleEngine.directionTable[1][BattleEngine.burstCount]);
    }
}
