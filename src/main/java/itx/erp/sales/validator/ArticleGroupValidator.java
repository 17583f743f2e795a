/*
 * Registers per-field checks for an ArticleGroup with the inherited addValidator. Only groupName
 * gets a check; articleGroupId and active are registered with null.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.ArticleGroup;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

import org.eclipse.jetty.util.StringUtil;

public class ArticleGroupValidator extends BaseValidator<ArticleGroup> {

    public ArticleGroupValidator() throws ContainerException {
        super.addValidator("articleGroupId", null);
        // Fails with "verplicht" when the name is null or empty, and returns null when a name is
        // present.
        super.addValidator("groupName", (dto) -> {
            if (StringUtil.isEmpty(dto.getGroupName())) {
                return new ValidatorResult(false, "verplicht");
            }
            return null;
        });
        super.addValidator("active", null);
    }


}
