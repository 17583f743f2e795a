/*
 * Registers per-field checks for an Article with the inherited addValidator. shortDescription must
 * be non-empty and maxBookable is checked against overbookable; the remaining fields are
 * registered with null.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.Article;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

import org.eclipse.jetty.util.StringUtil;

public class ArticleValidator extends BaseValidator<Article> {

    public ArticleValidator() throws ContainerException {
        super.addValidator("articleId", null);
        super.addValidator("articleCode", null);
        super.addValidator("shortDescription", (dto) -> {
            if (StringUtil.isEmpty(dto.getShortDescription())) {
                return new ValidatorResult(false, "verplicht");
            }
            return null;
        });
        super.addValidator("longDescription", null);
        super.addValidator("note", null);
        super.addValidator("rentable", null);
        super.addValidator("overbookable", null);
        // The check applies only when overbookable is set. A value of -1 passes, as does any value
        // of 1 or more, while null, 0 or -5 fail with "ongeldige waarde". With overbookable off,
        // any maxBookable passes, even null.
        super.addValidator("maxBookable", (dto) -> {
            if (dto.getOverbookable()) {                
                if ((dto.getMaxBookable() == null) || ((dto.getMaxBookable() != -1) && (dto.getMaxBookable() < 1))) {
                    return new ValidatorResult(false, "ongeldige waarde");
                }
            }            
            return null;
        });
        super.addValidator("price", null);
        super.addValidator("vatId", null);
        super.addValidator("active", null);
    }
    
}
