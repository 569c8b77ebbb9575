package calnovan;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Jednoduchy priklad http pristupu na servery EET
 * 
 */
public class Calnovan {

    /**
     * Volanie: java calnovan.Calnovan [adresar] [soubor.UUU]
     * Bez argumentu se pouzije aktualni adresar a soubor UCTOEET.UUU.
    */
    public static void main(String[] args) {
        String dir = null;
        String uuufile = null;
        // With fewer than two arguments both defaults apply, so a single argument is ignored. dir
        // is only prefixed to paths read inside the file, never to uuufile.
        if(args.length < 2){
            dir = ".";
            uuufile = "UCTOEET.UUU";
        }else{
            dir = args[0];
            uuufile = args[1];
            System.out.println(args[1]);
        }
        try {
            simpleRegistrationProcessTest uctoeet = new simpleRegistrationProcessTest();
            uctoeet.request(dir, uuufile);
        } catch (IOException ex) {
            Logger.getLogger(Calnovan.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
