package com.draradex.workflow.graphql.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A column's uuid with its name; the GraphQL input carries the wanted name, the output the generated
 * system name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ColumnObjectData {
    private String uuid;
    private String name;
}
