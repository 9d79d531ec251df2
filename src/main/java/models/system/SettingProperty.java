package models.system;

import io.ebean.DB;
import io.ebean.Model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored setting of the program: a name and its value.
 */
@Entity
@Table(name = "settings_properties")
@Getter
@Setter
@ToString
@NoArgsConstructor
public class SettingProperty extends Model {

    @Id
    @Column(name = "name", length = 128)
    private String name;

    @Column(name = "setting_value", length = 4000)
    private String value;

    public SettingProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The stored value of the setting, or defaultValue when it is not stored or not a number.
     */
    public static Integer getSettingsInteger(String name, Integer defaultValue) {
        SettingProperty property = DB.find(SettingProperty.class, name);
        if (property == null || property.getValue() == null) {
            return defaultValue;
        }
        try {
            // The value is trimmed, so " 42 " reads as 42. "4.2", "42x" or "3000000000", which is
            // out of int range, fall back to the default.
            return Integer.valueOf(property.getValue().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void setPropertyInteger(String name, int value) {
        setProperty(name, String.valueOf(value));
    }

    /**
     * Stores the setting, creating it when missing.
     */
    private static synchronized void setProperty(String name, String value) {
        SettingProperty property = DB.find(SettingProperty.class, name);
        if (property == null) {
            new SettingProperty(name, value).save();
        } else if (!value.equals(property.getValue())) {
            property.setValue(value);
            property.update();
        }
    }
}
