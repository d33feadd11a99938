/*
 * Pairs a filter id with a lock type; both are public fields with matching getters and setters.
 */
package nice.mob.soft.bean;

public class VIPFilterBean {
    public String id;
    public int lockType;

    public String getId() {
        return id;
    }

    public int getLockType() {
        return lockType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }
}
