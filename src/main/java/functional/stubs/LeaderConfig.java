/*
 * Holds whether this node is the leader and the leader's URL, with I_AM_LEADER as a shared preset
 * that marks this node as leader at a localhost URL.
 */
package functional.stubs;

public class LeaderConfig {

    /**
     * This field is public and not final, so any code can reassign it.
     */
    public static LeaderConfig I_AM_LEADER = new LeaderConfig(
            true, "http://localhost:2020");
    private boolean isLeader;
    private String leaderUrl;

    public LeaderConfig(boolean isLeader, String leaderUrl) {
        this.isLeader = isLeader;
        this.leaderUrl = leaderUrl;
    }

    public boolean isLeader() {
        return isLeader;
    }
    public String getLeaderUrl() {
        return leaderUrl;
    }

}
