import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

final class ResultForm extends Form{

    private final SearchForm searchForm;

    ResultForm(SearchForm searchForm, String title){
        super(title);
        this.searchForm = searchForm;
        String response = "";
        try{
            // The POST runs inside the constructor, so the screen blocks until the reply arrives.
            // Only the query is URL-encoded; the language is sent as typed.
            response = SearchForm.sendPostFor(this.searchForm,"http://search.example","text="+SearchForm.encodeQuery(this.searchForm,SearchForm.getQueryField(this.searchForm).getString())+"&lang="+SearchForm.getLanguage(this.searchForm));
            if (!response.equals("")){
                append(response);
            }else{
                append("Информация отсутствует!");
            }
        }catch(IOException e){}
        addCommand(new Command("Wikipedia",Command.OK,0));
        // The back command is stored in SearchForm so its commandAction can recognise it when this
        // form calls it.
        SearchForm.setBackCommand(this.searchForm, new Command("Назад", Command.BACK, 0));
        addCommand(SearchForm.getBackCommand(this.searchForm));
    }

}
