package jdeserialize;

/** An enum constant of its class, rendered as its name. */
public class enumobj extends stringobj {
    public classdesc desc;

    public enumobj(classdesc desc) {
        super(null);
        this.desc = desc;
    }
}
