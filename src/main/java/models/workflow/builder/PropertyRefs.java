/*
 * Groups the references and usages of one property, along with who created it and when, and builds
 * itself from the GraphQL input type.
 */
package models.workflow.builder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.graphql.models.properties.PropertyRefsInput;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Jackson skips unknown JSON fields when reading this class instead of failing.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class PropertyRefs implements Serializable {
  private String propertyId;
  private HashMap<String, PropertyRefDetails> refs = new HashMap<>();
  private Set<String> usages = new HashSet<>();
  private String createdUser;
  private Instant created;
  private Instant updated;

  /**
   * Returns a new list of the map's values, so callers can change the list without touching refs.
   * The order follows HashMap iteration and is not fixed.
   */
  public List<PropertyRefDetails> refs() {
    return new ArrayList<>(refs.values());
  }

  public static PropertyRefs copyFrom(PropertyRefsInput propertyRefsInput) {
    PropertyRefs propertyRefs = new PropertyRefs();

    // Each field is assigned straight from the input, so refs and usages take whatever collections
    // the input getters return.
    propertyRefs.setPropertyId(propertyRefsInput.getPropertyId());
    //TODO Add coping the property refs
    propertyRefs.setRefs(propertyRefsInput.getRefs());
    propertyRefs.setUsages(propertyRefsInput.getUsages());

    propertyRefs.setCreatedUser(propertyRefsInput.getCreatedUser());
    propertyRefs.setCreated(propertyRefsInput.getCreated());
    propertyRefs.setUpdated(propertyRefsInput.getUpdated());

    return propertyRefs;
  }
}
