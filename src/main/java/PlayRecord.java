/**
 * A city of the campaign (a GameData.buttonTable row): its level (kind: 40, 30 or 20, 0 for a
 * capital), the leader that holds it (owner, a viewSeat) and the general held there (pendingSlot,
 * -1 for none).
 */
public final class PlayRecord {

    public int kind;
    public byte owner;
    public int pendingSlot;

    public PlayRecord(int kind, byte owner, int pendingSlot) {
        this.kind = kind;
        this.owner = owner;
        this.pendingSlot = pendingSlot;
    }
}
