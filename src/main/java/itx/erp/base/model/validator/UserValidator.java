/*
 * Registers per-field checks for a user with BaseValidator: several fields are registered with no
 * check, username must be non-blank and unique, and email is optional but must have an address
 * shape. Both checked fields are trimmed and written back when they pass. Uniqueness is looked up
 * through the UserService taken from the ErpObjectContainer singleton.
 */
package itx.erp.base.model.validator;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;
import itx.erp.base.service.UserService;

import belnorix.db.common.QueryResult;
import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.MapUtil;

public class UserValidator extends BaseValidator<User> {
	protected UserService userService = ErpObjectContainer.getInstance().getUserService();
	
	/**
	 * @throws ContainerException 
	 */
	public UserValidator() throws ContainerException {
		super();
		super.addValidator("userId", null);
		super.addValidator("firstname", null);
		super.addValidator("lastname", null);
		super.addValidator("activated", null);
		super.addValidator("password", null);
		super.addValidator("userType", null);
		super.addValidator("username", (user) -> { 
			String username = user.getUsername();
			if (username == null) {
				return new ValidatorResult(false, "verplicht");
			}
			username = username.trim();
			if (username.length() == 0) {
				return new ValidatorResult(false, "verplicht");
			}
			// check for duplicate
			try {
				// Same duplicate rule as for groups: with no user id any match fails, otherwise
				// only a match with another user id fails, so saving user 4 again under its own
				// name passes.
				QueryResult<User> qr = userService.searchUsers(MapUtil.createStringObjectMap("username", username));
				for (User user2 : qr.getObjects()) {
					if (user.getUserId() == null) {
						return new ValidatorResult(false, "gebruikersnaam reeds in gebruik (1)");
					}
					if (!user.getUserId().equals(user2.getUserId())) {
						return new ValidatorResult(false, "gebruikersnaam reeds in gebruik (2)");
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			user.setUsername(username);		
			return null;
		});
		
		super.addValidator("email", (user) -> { 
			String email = user.getEmail();
			// A null or blank email passes and is left as it was.
			if (email == null) {
				return null;
			}
			email = email.trim();
			if (email.length() == 0) {
				return null;
			}

			if (!email.matches("^[^@ ]+@[^@ ]+\\.[^@ ]+$")) {
				return new ValidatorResult(false, "ongeldig adres");				
			}			
			
			user.setEmail(email);		
			return null;
		});
	}
}
