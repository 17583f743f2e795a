/*
 * Registers field checks for a user group with BaseValidator: userGroupId is registered with no
 * check, and group_name must be non-blank and not held by another group. The duplicate test
 * queries the GroupService taken from the ErpObjectContainer singleton when the validator is
 * built.
 */
package itx.erp.base.model.validator;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.UserGroup;
import itx.erp.base.service.GroupService;

import belnorix.db.common.QueryResult;
import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.MapUtil;

public class UserGroupValidator extends BaseValidator<UserGroup> {
	protected GroupService groupService = ErpObjectContainer.getInstance().getGroupService();
	
	/**
	 * @throws ContainerException 
	 */
	public UserGroupValidator() throws ContainerException {
		super();
		super.addValidator("userGroupId", null);
		super.addValidator("group_name", (ug) -> { 
			String groupName = ug.getGroupName();
			if (groupName == null) {
				return new ValidatorResult(false, "verplicht");
			}
			groupName = groupName.trim();
			if (groupName.length() == 0) {
				return new ValidatorResult(false, "verplicht");
			}
			// check for duplicate
			try {
				// Exact-name search on the trimmed value; any hit is a conflict for a new group
				// with no id, and for an existing group only a hit with a different id fails, e.g.
				// group 5 taking the name of group 8 gives "(2)".
				QueryResult<UserGroup> qr = groupService.searchGroups(MapUtil.createStringObjectMap("group_name", groupName));
				for (UserGroup ug2 : qr.getObjects()) {
					if (ug.getUserGroupId() == null) {
						return new ValidatorResult(false, "groepsnaam reeds in gebruik (1)");
					}
					if (!ug.getUserGroupId().equals(ug2.getUserGroupId())) {
						return new ValidatorResult(false, "groepsnaam reeds in gebruik (2)");
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			// Writes the trimmed name back so it is saved without surrounding spaces; null is
			// returned when no problem was found.
			ug.setGroupName(groupName);		
			return null;
		});		
		
	}
}
