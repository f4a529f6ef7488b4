/**
 * One player of a game: the overall points, and the bonus points, raw result (ms or cm) and that
 * result as shown of the best attempt in the current event.
 */
public class PlayerRecord {
    public String name;
    public int totalPoints;
    public int bonusPoints;
    public int eventResult;
    public String resultText;

    public PlayerRecord(String name) {
        this(name, 0, 0, 0, "");
    }

    public PlayerRecord(String name, int points, int bonus, int result, String text) {
        this.name = name;
        this.totalPoints = points;
        this.bonusPoints = bonus;
        this.eventResult = result;
        this.resultText = text;
    }

    public PlayerRecord(PlayerRecord other) {
        this(other.name, other.totalPoints, other.bonusPoints, other.eventResult, other.resultText);
    }

    public void addResult(int result, int bonus, String text) {
        if (result <= eventResult) {
            return;
        }
        eventResult = result;
        bonusPoints = bonus;
        resultText = text;
    }

    public void commitTurn() {
        totalPoints += bonusPoints;
    }
}
