package calnovan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import calnovan.lite.EetRegisterRequest;

public class simpleRegistrationProcessTest  {
    /**
     * Lines of the parameter file in file order; null until request runs, so param_get and
     * param_id throw NullPointerException if called earlier.
     */
    private ArrayList <String> params;
    private EetRegisterRequest.Builder builder;
    private EetRegisterRequest request;
    /**
     * Parameter file name with the uppercase text ".UUU" replaced by ".LOG"; a name without that
     * exact text is left unchanged.
     */
    private String logfile;
    /**
     * Formatted pkp from the built request; write_response splits it across two output lines at
     * character 171.
     */
    private String pkp;
    /**
     * bkp computed locally by the request; the log line uses this value, while the output file
     * uses the bkp attribute found in the response.
     */
    private String globalbkp;

    public simpleRegistrationProcessTest () {
    }

    /**
     * Returns the value of the first line whose key matches, or null. Example: the line
     * dic_popl="CZ1" splits into "dic_popl" and CZ1", and the last character is dropped to give
     * CZ1. A value holding =" is cut at that point, and a line ending in =" with nothing after it
     * is skipped.
     */
    public String param_get(String param) {
        for (String p: params) {
            String[] n = p.split("=\"");
            if (n.length < 2)
                continue;
            if ( ! n[0].equals(param))
                continue;
            return n[1].substring(0, n[1].length() - 1);
        }
        return null;
    }

    /**
     * Returns the line at position id by counting, or null when the file has fewer lines.
     * Objects.equals compares the Integer values, so the match holds for any index.
     */
    public String param_id(Integer id) {
        Integer c = 0;
        for (String p: params) {
            if (Objects.equals(c, id)) {
                return p;
            }
            c++;
        }
        return null;
    }

    /**
     * Returns "" when the attribute is absent. Example: for param "fik" and text fik="abc", begin
     * lands 5 characters past the match, just after the opening quote, and end at the next quote,
     * giving abc. The first occurrence wins, including one that ends a longer attribute name.
     */
    public String xml_get(String response, String param) {
        String ret = "";
        if (response.contains(param+"=")) {
            Integer begin = response.indexOf(param+"=\"") + param.length() + 2;
            Integer end = response.indexOf('"', begin);
            ret = response.substring(begin, end);
        }
        return ret;
    }

    public String xml_signature(String response) {
        String ret = "";
        String param = "<SignatureValue>";
        if (response.contains(param)) {
            Integer begin = response.indexOf(param) + param.length();
            Integer end = response.indexOf("</SignatureValue>", begin);
            ret = response.substring(begin, end);
        }
        return ret;
    }

    /**
     * Skips to the first '>' after the tag start, so the result is the element text up to the
     * closing tag, whatever the kod attribute holds.
     */
    public String xml_chyba(String response) {
        String ret = "";
        String param = "<eet:Chyba kod=";
        if (response.contains(param)) {
            Integer begin1 = response.indexOf(param) + param.length();
            Integer begin = response.indexOf(">", begin1);
            Integer end = response.indexOf("</eet:Chyba>", begin);
            ret = response.substring(begin + 1, end);
        }
        return ret;
    }

    public String xml_chybakod(String response) {
        String ret = "";
        String param = "<eet:Chyba kod=\"";
        if (response.contains(param)) {
            Integer begin = response.indexOf(param) + param.length();
            Integer end = response.indexOf("\"", begin);
            ret = response.substring(begin, end);
        }
        return ret;
    }

    public void write_error(String file, String response) {
        try {
            File fout = new File(file);
            FileOutputStream fos = new FileOutputStream(fout);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write("\r\n\r\n\r\n\r\n\r\n"+response);
            osw.close();
        } catch (Exception e) {
            System.out.println("Nemohu zapsat do souboru: " + file + "\n" + e.getMessage());
        }
    }

    /**
     * Writes eight CRLF-separated lines: fik, bkp, dat_prij, uuid_zpravy, dat_odmit, error text,
     * then pkp in two parts. Missing values come out as "" from the xml_* helpers.
     */
    public void write_response(String file, String response) {
        String dat_prij = xml_get(response, "dat_prij");
        String fik = xml_get(response, "fik");
        String bkp = xml_get(response, "bkp");
        String uuid_zpravy = xml_get(response, "uuid_zpravy");
        String dat_odmit = xml_get(response, "dat_odmit");
        String chyba = xml_chyba(response);
        String chyba_kod = xml_chybakod(response);
        System.out.println("dat_prij: " + dat_prij);
        System.out.println("dat_odmit: " + dat_odmit);
        System.out.println("fik: " + fik);
        System.out.println("bkp: " + bkp);
        System.out.println("uuid_zpravy: " + uuid_zpravy);
        System.out.println("dat_odmit: " + dat_odmit);
        System.out.println("chyba: " + chyba);
        System.out.println("chyba_kod: " + chyba_kod);
        System.out.println("response: " + response);
        Boolean valid = false;
        // Without error text the line stays empty, so a lone code never appears.
        String chyba_full = chyba_kod + " " + chyba;
        if (chyba.length()==0)
            chyba_full = "";
        try {
            File fout = new File(file);
            FileOutputStream fos = new FileOutputStream(fout);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            // A pkp shorter than 171 characters makes substring throw here; the catch prints the
            // message and valid stays false, so no log line is written.
            osw.write(fik + "\r\n" + bkp + "\r\n" + dat_prij + "\r\n" + (chyba_kod.equals("0")?"":uuid_zpravy) + "\r\n" + dat_odmit + "\r\n" + chyba_full + "\r\n" + pkp.substring(0,171) + "\r\n" + pkp.substring(171));
            osw.close();
            // Set only after the output file is written and closed, so the log records results
            // that reached the output file.
            valid = true;
        } catch (Exception e) {
            System.out.println("Nemohu zapsat do souboru: " + file + "\n" + e.getMessage());
        }
        if (valid) {
            // Opened in append mode, so each run adds one line to the log.
            try (FileWriter fw = new FileWriter(logfile, true);
            BufferedWriter bw = new BufferedWriter(fw);
            PrintWriter out = new PrintWriter(bw)) {
                LocalDateTime date = LocalDateTime.now();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d.M.yyyy HH:mm:ss");
                String datum = date.format(formatter);
                out.print(datum+"; ; pgm=xp; fik="+fik+"; bkp="+globalbkp+"; dat_prij="+dat_prij+"; uuid_zpravy="+uuid_zpravy+"; dat_odmit="+dat_odmit+"; chyba="+chyba_kod+" "+chyba+"\r\n");
            } catch (IOException e) {
                System.out.println("Nemohu zapsat do souboru: " + logfile + "\n" + e.getMessage());
            }
        }
    }

    public void request(String dir, String uuufile) throws MalformedURLException, IOException { 
        // Set before reading the file, so the log name is known even though only write_response
        // uses it.
        logfile = uuufile.replace(".UUU", ".LOG");
        params = new ArrayList <String> ();
        // A read failure returns before the output path is known, so nothing is written to the
        // output file.
        try (BufferedReader br = new BufferedReader(new FileReader(uuufile))) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                params.add(line);
            }
        } catch (Exception e) {
            System.out.println("Chyba cteni souboru: "+uuufile);
            return;
        }
        String uctotxt = param_id(0);
        uctotxt = uctotxt.replace('\\','/');
        // Backslashes become slashes, "C:" is removed and dir is prepended with no separator.
        // Example: dir "." and C:\UCTO\OUT.TXT give ./UCTO/OUT.TXT.
        uctotxt = dir+uctotxt.replaceAll("C:", "");
        System.out.println("UCTOTXT: " + uctotxt);
        String cert = param_id(1);
        cert = cert.replace('\\','/');
        cert = dir+cert.replaceAll("C:", "");
        System.out.println("Certifikat: " + cert);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
        // dat_trzby must match dd.MM.yyyy HH:mm:ss. If it is absent, parse gets null and throws
        // out of request, so the dat_trzby check below always passes when reached.
        LocalDateTime ldt  = LocalDateTime.parse(param_get("dat_trzby"), formatter);
        // The local time is read in the system default zone before it is converted to a Date for
        // formatDate.
        Instant instant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        Date date = Date.from( instant );
        builder = EetRegisterRequest.builder();
            // Each field is set only when its line exists; Boolean.valueOf gives true only for
            // "true" in any case.
            if (param_get("prvni_zaslani") != null) {
                builder.prvni_zaslani(Boolean.valueOf(param_get("prvni_zaslani")));
            }
            if (param_get("overeni") != null) {
                builder.overeni(Boolean.valueOf(param_get("overeni")));
            }
            if (param_get("dic_popl") != null) {
                builder.dic_popl(param_get("dic_popl"));
            }
            if (param_get("id_provoz") != null) {
                builder.id_provoz(param_get("id_provoz"));
            }
            if (param_get("id_pokl") != null) {
                builder.id_pokl(param_get("id_pokl"));
            }
            if (param_get("porad_cis") != null) {
                builder.porad_cis(param_get("porad_cis"));
            }
            if (param_get("dat_trzby") != null) {
                builder.dat_trzby(EetRegisterRequest.formatDate(date));
            }
            if (param_get("celk_trzba") != null) {
                builder.celk_trzba(param_get("celk_trzba"));
            }
            if (param_get("rezim") != null) {
                builder.rezim(param_get("rezim"));
            }
            if (param_get("cerp_zuct") != null) {
                builder.cerp_zuct(param_get("cerp_zuct"));
            }
            if (param_get("cest_sluz") != null) {
                builder.cest_sluz(param_get("cest_sluz"));
            }
            if (param_get("dan1") != null) {
                builder.dan1(param_get("dan1"));
            }
            if (param_get("dan2") != null) {
                builder.dan2(param_get("dan2"));
            }
            if (param_get("dan3") != null) {
                builder.dan3(param_get("dan3"));
            }
            if (param_get("dat_odesl") != null) {
                builder.dat_odesl(param_get("dat_odesl"));
            }
            if (param_get("dic_poverujiciho") != null) {
                builder.dic_poverujiciho(param_get("dic_poverujiciho"));
            }
            if (param_get("pouzit_zboz1") != null) {
                builder.pouzit_zboz1(param_get("pouzit_zboz1"));
            }
            if (param_get("pouzit_zboz2") != null) {
                builder.pouzit_zboz2(param_get("pouzit_zboz2"));
            }
            if (param_get("pouzit_zboz3") != null) {
                builder.pouzit_zboz3(param_get("pouzit_zboz3"));
            }
            if (param_get("urceno_cerp_zuct") != null) {
                builder.urceno_cerp_zuct(param_get("urceno_cerp_zuct"));
            }
            if (param_get("uuid_zpravy") != null) {
                builder.uuid_zpravy(param_get("uuid_zpravy"));
            }
            if (param_get("zakl_dan1") != null) {
                builder.zakl_dan1(param_get("zakl_dan1"));
            }
            if (param_get("zakl_dan2") != null) {
                builder.zakl_dan2(param_get("zakl_dan2"));
            }
            if (param_get("zakl_dan3") != null) {
                builder.zakl_dan3(param_get("zakl_dan3"));
            }

            byte[] cert_data = null;
            try {
                    FileInputStream in = new FileInputStream(cert);
                    cert_data = EetRegisterRequest.loadStream(in);
            } catch (Exception e) {
                    System.out.println("Soubor " + cert + " nenalezen!");
                    write_error(uctotxt, "Chyba - Certifikat nebyl nalezen!");
                    return;
            }
            builder.pkcs12(cert_data);
            builder.pkcs12password(param_id(2));

            // An IllegalArgumentException from build is reported as a wrong certificate password;
            // any other exception reports its own message.
            try {
                request = builder.build();
            } catch (IllegalArgumentException e) {
                write_error(uctotxt, "Chyba - heslo pro zadany certifikat je nespravne!");
                return;
            } catch (Exception e) {
                write_error(uctotxt, "Chyba - " + e.getMessage());
                return;
            }

            System.out.println("prvni_zaslani: " + Boolean.valueOf(param_get("prvni_zaslani")));
            System.out.println("overeni: " + Boolean.valueOf(param_get("overeni")));
            System.out.println("dic_popl: " + param_get("dic_popl"));
            System.out.println("id_provoz: " + param_get("id_provoz"));
            System.out.println("id_pokl: " + param_get("id_pokl"));
            System.out.println("porad_cis: " + param_get("porad_cis"));
            System.out.println("dat_trzby: " + EetRegisterRequest.formatDate(date));
            // These conversions only print, but an absent or non-numeric celk_trzba or rezim
            // throws here, before anything is sent.
            System.out.println("celk_trzba: " + Double.valueOf(param_get("celk_trzba")));
            System.out.println("rezim: " + Integer.valueOf(param_get("rezim")));
            System.out.println("pkcs12password: ****");

        // A null bkp, pkp or SOAP body ends the run after a console message, and the output file
        // is not touched.
        globalbkp = request.formatBkp();
        if (globalbkp == null) {
            System.out.println("Chybi bkp!");
            return;
        }
        pkp = request.formatPkp();
        if (pkp == null) {
            System.out.println("Chybi pkp!");
            return;
        }
        String requestBody = request.generateSoapRequest(); // vraci SOAP zpravu, kterou potrebujeme k odeslani na server EET
        if (requestBody == null) {
            System.out.println("Chybi requestBody!");
            return;
        }

        System.out.println("Pripojuji se...");
        try {
            // The system property eet.url names the service, the production endpoint by default. An
            // exception here is printed and written to the output file, so no earlier result stays.
            String response = request.sendRequest(requestBody, new URL(System.getProperty("eet.url", "https://prod.eet.cz/eet/services/EETServiceSOAP/v3")));
            // A null response writes an error to the output file, just as an exception during
            // sending does.
            if (response == null) {
                System.out.println("Chybi response!");
                write_error(uctotxt, "Chyba - EET server bez odezvy");
                return;
            }
            // Prints whether the response holds a confirmation with a fik attribute.
            System.out.println("Vystup: " + response.contains("Potvrzeni fik="));
            write_response(uctotxt, response);
        } catch (Exception ex) {
            System.out.println("Chyba: " + ex.getMessage());
            write_error(uctotxt, "Chyba - " + ex.getMessage());
        }
    }

}
