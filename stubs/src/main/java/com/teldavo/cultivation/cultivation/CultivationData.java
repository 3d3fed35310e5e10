// Replacement for the cultivation mod's `CultivationData`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;

/**
 * One being's cultivation: realm and stage, the qi sea (current and maximum), cultivation
 * progress toward the next stage, spirit root, physique, sect, meditation and refining
 * experience. Progress never passes the stage's requirement; stepping to the next stage or realm
 * is a breakthrough, not a side effect of gaining progress.
 */
public class CultivationData {
    private Realm realm = Realm.MORTAL;
    private SubStage subStage = SubStage.EARLY;
    /** The layer within the stage, counted from 1 (qi refining's "layers"). */
    private int qiLayer = 1;
    private long currentQi;
    private long cultivationProgress;
    private SpiritRoot spiritRoot = SpiritRoot.NONE;
    private Physique physique = Physique.ORDINARY;
    private String sectId;
    private boolean meditating;
    private boolean looseImmortal;
    private int refiningXp;

    public CultivationData() {
        this.currentQi = getMaxQi();
    }

    // ---------------------------------------------------------------- realm

    public Realm getRealm() {
        return realm;
    }

    public SubStage getSubStage() {
        return subStage;
    }

    public int getQiLayer() {
        return qiLayer;
    }

    /** Sets realm and stage (a breakthrough); the qi sea keeps its qi, clamped to the new maximum. */
    public void setRealm(Realm realm, SubStage stage) {
        this.realm = realm == null ? Realm.MORTAL : realm;
        this.subStage = stage == null ? SubStage.EARLY : stage;
        this.qiLayer = 1;
        this.cultivationProgress = Math.min(cultivationProgress, getMaxCultivation());
        this.currentQi = Math.min(currentQi, getMaxQi());
    }

    public boolean isLooseImmortal() {
        return looseImmortal;
    }

    public void setLooseImmortal(boolean looseImmortal) {
        this.looseImmortal = looseImmortal;
    }

    // ---------------------------------------------------------------- qi sea

    /** The qi sea's size: 100 for a mortal, four times more per great realm, half again per stage. */
    public long getMaxQi() {
        long base = 100L;
        for (int i = 0; i < realm.majorRank() && base < Long.MAX_VALUE / 4; i++) {
            base *= 4;
        }
        return base + base * subStage.ordinal() / 2;
    }

    public long getCurrentQi() {
        return currentQi;
    }

    /** Sets the qi held, kept between 0 and the maximum. */
    public void setCurrentQi(long qi) {
        this.currentQi = Math.max(0L, Math.min(qi, getMaxQi()));
    }

    /** Takes qi from the sea: all of it, or none when the sea holds less. A negative amount is refused. */
    public boolean consumeQi(long amount) {
        if (amount < 0 || amount > currentQi) {
            return false;
        }
        currentQi -= amount;
        return true;
    }

    // ---------------------------------------------------------------- progress

    public long getCultivationProgress() {
        return cultivationProgress;
    }

    /** Sets the progress, kept between 0 and the stage's requirement. */
    public void setCultivationProgress(long progress) {
        this.cultivationProgress = Math.max(0L, Math.min(progress, getMaxCultivation()));
    }

    /** The progress the current stage needs: ten times the qi sea's size. */
    public long getMaxCultivation() {
        long max = getMaxQi();
        return max > Long.MAX_VALUE / 10 ? Long.MAX_VALUE : max * 10;
    }

    /**
     * Adds progress counted against the stage's requirement: whatever would pass it is dropped.
     * Returns the progress actually added.
     */
    public long addCultivationProgressAccounted(long amount) {
        if (amount <= 0) return 0L;
        long room = getMaxCultivation() - cultivationProgress;
        long added = Math.min(amount, room);
        cultivationProgress += added;
        return added;
    }

    /**
     * Takes in absorbed qi: the sea fills first, and the qi turns into progress at the spirit
     * root's efficiency. A being without a root gains no progress.
     */
    public long absorbQi(int amount) {
        if (amount <= 0) return 0L;
        setCurrentQi(currentQi + amount);
        long progress = (long) Math.floor(amount * spiritRoot.cultivationEfficiencyMultiplier());
        return addCultivationProgressAccounted(progress);
    }

    public boolean isMeditating() {
        return meditating;
    }

    public void setMeditating(boolean meditating) {
        this.meditating = meditating;
    }

    // ---------------------------------------------------------------- talent and sect

    public SpiritRoot getSpiritRoot() {
        return spiritRoot;
    }

    public void setSpiritRoot(SpiritRoot root) {
        this.spiritRoot = root == null ? SpiritRoot.NONE : root;
    }

    public Physique getPhysique() {
        return physique;
    }

    public void setPhysique(Physique physique) {
        this.physique = physique == null ? Physique.ORDINARY : physique;
    }

    /** The id of the sect this being belongs to, or null for none. */
    public String getSectId() {
        return sectId;
    }

    public void setSectId(String sectId) {
        this.sectId = sectId == null || sectId.isEmpty() ? null : sectId;
    }

    // ---------------------------------------------------------------- refining

    public int getRefiningXp() {
        return refiningXp;
    }

    public RefiningRank getRefiningRank() {
        return RefiningRank.forExperience(refiningXp);
    }

    /** Adds refining experience; true when that lifts the refining rank. */
    public boolean addRefiningXp(int amount) {
        if (amount <= 0) return false;
        RefiningRank before = getRefiningRank();
        refiningXp = (int) Math.min(Integer.MAX_VALUE, (long) refiningXp + amount);
        return getRefiningRank() != before;
    }

    /** A copy of this data (what a sync hands the client side). */
    public CultivationData copy() {
        CultivationData out = new CultivationData();
        out.realm = realm;
        out.subStage = subStage;
        out.qiLayer = qiLayer;
        out.currentQi = currentQi;
        out.cultivationProgress = cultivationProgress;
        out.spiritRoot = spiritRoot;
        out.physique = physique;
        out.sectId = sectId;
        out.meditating = meditating;
        out.looseImmortal = looseImmortal;
        out.refiningXp = refiningXp;
        return out;
    }
}
