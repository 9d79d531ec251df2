/*
 * Models one code completion suggestion and builds it from a node property, a runtime value or a
 * class name. Each factory sets the kind, a detail text and a sortText, and passes the insert text
 * through wrapAsTemplate so that expression-mode code gets ${...} placeholders. compareTo looks
 * only at the kind.
 */
package com.draradex.workflow.graphql.models.codeeditor;

import com.draradex.workflow.engine.core.compiler.CompileType;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@Builder
@Getter
public class CompletionItem implements Serializable, Comparable<CompletionItem> {
    private String                    label;
    private CompletionItemKind        kind;
    private String                    insertText;
    private String                    description;
    private String                    documentation;
    private String                    detail;
    private IRange                    range;
    private String                    filterText;
    private String                    sortText;
    private boolean                   isStatic;


    public static CompletionItem createFromProperty(
                @NotNull final CompileType compileType, @NotNull final NodePropertyValue propertyValue, final String prefixComment) {

        // The detail shows the simple Java class name that the property's data type maps to.
        final String dataType = propertyValue.getDataType().convertToJavaClass.getSimpleName();
        final NodePropertyDomainType domain = propertyValue.getDomain();

        CompletionItemKind kind;
        // Properties in the execution and iteration domains become Property items with sortText H;
        // every other domain gives a Variable item with sortText C.
        if (domain.equals(NodePropertyDomainType.EXECUTION) || domain.equals(NodePropertyDomainType.ITERATION))
            kind = CompletionItemKind.Property;
        else
            kind = CompletionItemKind.Variable;

        final String sortText = (kind.equals(CompletionItemKind.Property)) ? "H" : "C";

        // A non-empty comment serves as the title and is also put before the id in filterText, so
        // typing either one matches; for example, comment Total price with id price gives the
        // filter text "Total price price".
        final String title = (propertyValue.getComment() != null && !propertyValue.getComment().isEmpty()) ?
                propertyValue.getComment() : propertyValue.getId();


        final String filterText = (propertyValue.getComment() != null && !propertyValue.getComment().isEmpty()) ?
                (propertyValue.getComment() + " " + propertyValue.getId()) : propertyValue.getId();

        // The same block is used for both description and documentation, and prefixComment is
        // inserted as given, just before the bold title.
        String documentation =
                " * "+ prefixComment +
                "**"+title+"**\n" +
                " \n" +
                " * @Domain        "+domain + "\n" +
                " * @Value         "+propertyValue.asJson() + "\n" +
                " * @DataType      "+propertyValue.getDataType() + "\n" +
                " * @Created       "+propertyValue.getCreatedBy() + "\n" +
                " * @Modified      "+propertyValue.getModifiedBy() + "\n" +
                " * @Revision      "+propertyValue.getRevision() + "\n";

        return CompletionItem.builder()
                .label(propertyValue.getId())
                .kind(kind)
                .insertText(wrapAsTemplate(compileType, propertyValue.getId()))
                .description(documentation)
                .documentation(documentation)
                .detail(dataType)
                .filterText(filterText)
                .sortText(sortText)
                .build();
    }

    public static CompletionItem createValue(
                @NotNull final CompileType compileType, final String path, final Object value) {
        // The detail names the type inferred from the runtime value; sortText B compares before
        // the C, H and X that the other factories use.
        final String dataType = FlowDataType.javaObjectType(value).toString();

        return CompletionItem.builder()
                .label(path)
                .kind(CompletionItemKind.Field)
                .insertText(wrapAsTemplate(compileType, path))
                .description("")
                .documentation("")
                .detail(dataType)
                .sortText("B")
                .filterText(path)
                .build();
    }

    /**
     * Class items carry the static flag and the fixed detail "class"; no filterText is set here.
     */
    public static CompletionItem createClass(
            @NotNull final CompileType compileType, final String label, final boolean isStatic) {

        return CompletionItem.builder()
                .label(label)
                .kind(CompletionItemKind.Class)
                .insertText(wrapAsTemplate(compileType, label))
                .isStatic(isStatic)
                .description("")
                .documentation("")
                .detail("class")
                .sortText("X")
                .build();
    }
    @Contract(pure = true)
    public static @NotNull String wrapAsTemplate(
            @NotNull final CompileType compileType,
            final String var)
    {
        // Only EXPRESSION mode wraps the name, so price becomes ${price}; every other mode inserts
        // the name bare.
        return (compileType.equals(CompileType.EXPRESSION)) ? ("${" + var + "}") : var;
    }

    @Override
    public int compareTo(@NotNull CompletionItem o) {
        // Items of the same kind compare as equal, whatever their labels.
        if (this.getKind().equals(o.getKind())) {
            return 0;
        }
        // A Variable compared with any other kind returns 1, which places it later. Otherwise,
        // comparing against a Property returns -1, so Field against Property gives -1. All
        // remaining pairs give 0.
        if (getKind().equals(CompletionItemKind.Variable))
            return 1;

        if (o.getKind().equals(CompletionItemKind.Property))
            return -1;

        return  0;

    }
}
