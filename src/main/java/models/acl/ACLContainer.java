package models.acl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

import models.acl.defines.ACLSubject;

/**
 * The rights an object grants: every subject in the set is granted to every signed-in user.
 * Stored as JSON on the object that carries it.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ACLContainer implements Serializable {

    /**
     * The constructors never leave this null, but the setter or JSON input can. isGranted handles
     * that case.
     */
    private Set<ACLSubject> subjects = EnumSet.noneOf(ACLSubject.class);

    private ACLContainer(Set<ACLSubject> subjects) {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the isEmpty
        // branch.
        this.subjects = subjects.isEmpty() ? EnumSet.noneOf(ACLSubject.class) : EnumSet.copyOf(subjects);
    }

    /**
     * The system default grants every subject to every signed-in user.
     */
    public static ACLContainer getSystemDefault() {
        return new ACLContainer(EnumSet.allOf(ACLSubject.class));
    }

    /**
     * True when the subject is granted (to every signed-in user; ACLPermissionCheck refuses a null user).
     */
    public boolean isGranted(ACLSubject subject) {
        // A null subject or a null set gives false, never an exception.
        return subject != null && subjects != null && subjects.contains(subject);
    }
}
