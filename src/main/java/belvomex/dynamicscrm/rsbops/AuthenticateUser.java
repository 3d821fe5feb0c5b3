/*
 * Logs a user in through the servlet container: it takes the request behind the context's
 * "http.service" service and passes the username and password inputs to HttpServletRequest.login,
 * turning any failure into an RSBException.
 */
package belvomex.dynamicscrm.rsbops;

import belvomex.dynamicscrm.RSBHttpService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class AuthenticateUser implements RSBOperation{
	
	public String info(){
	    return "<rsb:info desc='This authenticates a given user in the request.'>"
	        + Core.rsbNamespace
	        + "<input name='username' desc='The user name to authenticate.' required='true' /><input name='password' desc='The user password to authenticate.' required='true' /></rsb:info>";
	}
	
	public void exec(RSBContext context) throws RSBException{
		try{
			HttpServletRequest req = (HttpServletRequest)(((RSBHttpService)context.getService("http.service"))).getRequest();
			HttpServletResponse res = (HttpServletResponse)(((RSBHttpService)context.getService("http.service"))).getResponse();
           
            req.login(context.getInput("username"), context.getInput("password"));
           
		}catch(Exception e){
			// Covers a rejected login and a failed service lookup or cast alike; only the cause's
			// message is passed on, under the code rsbAuthenticateUser.
			throw new RSBException("rsbAuthenticateUser", e.getMessage());
		}
		
	}
}
