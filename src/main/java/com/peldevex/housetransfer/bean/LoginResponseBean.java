/*
 * Login reply whose userInfo carries the user's id, auth and token.
 */
package com.peldevex.housetransfer.bean;

public class LoginResponseBean extends ResponseBaseBean {

	public UserBean userInfo;
}
