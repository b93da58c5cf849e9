/*
 * Base screen for activities that share the side navigation drawer, the toolbar and the "network
 * off" banner. onCreate sets the shared layout and wires the banner text, and a subclass must then
 * call initLayout to wire the toolbar, drawer, drawer header, content container and loading logo.
 * Drawer item taps are posted to _handler, which picks the next activity and finishes the current
 * one unless it is HomeActivity. The toolbar home button opens the drawer, or acts as "back" when
 * the action bar title equals BACK_WINDOW. State shared across instances lives in the static
 * linearLayoutClickMe, in Application and in ApplicationModel.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.InterestModel;
import br.com.seldato.lynxly.models.UserModel;
import br.com.seldato.lynxly.upload.MainActivity;
import br.com.seldato.lynxly.utils.Dispositivo;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for both the drawer menu and the toolbar SearchView, so every subclass
 * inherits this navigation and search wiring.
 */
public class NavigationActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {

    private static final String TAG = "NavigationActivity";
    protected DrawerLayout _drawerLayout;
    /**
     * Read once, when the instance is built, from the shared preferences under LAST_TEMA; it
     * defaults to true, so the dark toolbar is used when the preference was never saved.
     */
    protected boolean styleDark = Application.getInstance().sp.getBoolean(Application.LAST_TEMA, true);
    public TextView textViewVerifyConfig;
    /**
     * Set when the user leaves for system settings, and consumed by the next onStart so the
     * network is rechecked only on that return.
     */
    public boolean verifyConfigNetwork;
    /**
     * Static, so it holds the banner of the instance whose initLayout ran last; the delayed check
     * in onStart hides whatever this points to at that moment.
     */
    public static RelativeLayout linearLayoutClickMe;

    /**
     * Used as a marker title rather than display text: onOptionsItemSelected compares the action
     * bar title against it to choose back behaviour over opening the drawer.
     */
    public static final String BACK_WINDOW = "BackWindow";
    protected ActionBar _actionBar;
    //Lista de Interesses
    public static List<InterestModel> listInterestModelFull = new ArrayList<>();
    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the options menu has been created.
     */
    public MenuItem action;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_navigation_layout);

        //Texto exibido quando a rede de dados esta desativada; ao clicar, o sistema abre as configuracoes
        textViewVerifyConfig = (TextView) findViewById(R.id.verify_config);

        //Redireciona o usuario para a tela de configuração
        textViewVerifyConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is raised before leaving so that onStart, on return, knows the user may
                // have turned the network on.
                verifyConfigNetwork = true;
                startActivity(new Intent(Settings.ACTION_SETTINGS));

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start the flag is still false, so no check is scheduled.
        if (verifyConfigNetwork) {
            verifyConfigNetwork = false;
            // After 2000 ms the banner is hidden only if mobile data or wifi is now on; if it is
            // still off, the banner stays visible.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Dispositivo.isRedeDadosAtivada(getApplicationContext())) {
                        linearLayoutClickMe.setVisibility(View.GONE);
                    }
                }
            }, 2000);//2 Segundos para confirmar que o seu wifi ou rede dados estao ativos
        }
    }

    @Override
    protected void onPause() {

        // fecha o _drawerLayout para quando retornar a tela estiver fechada
        if (_drawerLayout != null) {
            _drawerLayout.closeDrawers();
        }

        super.onPause();
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        // habilita a toolbar e altera o tema de acordo com as config
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        _actionBar = getSupportActionBar();
        // A null custom view with MATCH_PARENT, center-horizontal params only sets the layout the
        // action bar uses for its custom area.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        _actionBar.setCustomView(null, lp);

        // Only the dark theme changes the color; with the light theme the toolbar keeps the color
        // from the layout.
        if (styleDark) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.super_black));
        }

        // Habilita na action bar o botao do icone menu
        _actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        _actionBar.setDisplayHomeAsUpEnabled(true);
        // An empty title is what makes the home button open the drawer; a subclass switches to
        // back behaviour by setting BACK_WINDOW after calling super.initLayout.
        _actionBar.setTitle("");

        // Habilita o componente DrawerLayout
        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
        navigationView.setNavigationItemSelectedListener(this);

        // Must follow the navigationView lookup above, because it edits that view's menu.
        verifyStatusMessage();

        // Inflate o layout do cabecalho do menu
        LayoutInflater lf = LayoutInflater.from(this);
        // attachToRoot is false because addHeaderView below attaches the header itself.
        View headerLayout = lf.inflate(R.layout.navigation_drawer_header, navigationView, false);

        // adiciona o layout inflado para o Navigation Drawer
        navigationView.addHeaderView(headerLayout);

        // atualiza dados do usuario no Navigation Drawer
        updateUserInfo(headerLayout);

        // Subclasses inflate their own content into this container after super.initLayout, as
        // PaypalActivity does.
        _containerLayout = (ViewGroup) findViewById(R.id.container_layout);

        linearLayoutClickMe = (RelativeLayout) findViewById(R.id.linear_click_me);

        imageView = (ImageView) findViewById(R.id.logo);

        imageView.setBackgroundResource(R.drawable.loading_animation_action_bar);
        // The cast holds only while the background resource is an AnimationDrawable; the animation
        // is stored here but not started.
        animationDrawable = (AnimationDrawable) imageView.getBackground();
    }

    //Recurso criado para mostrar ao usuario sobre as mensagens não lidas
    public void verifyStatusMessage() {

        // With a count of 3 the chat item reads "3 " plus the nav_message text and its icon gets
        // the highlight tint; with 0 the plain text and the neutral tint are restored.
        if (Application.getInstance().numMsgNoRead > 0) {

            String titleMessage = String.valueOf(Application.getInstance().numMsgNoRead + " " + getString(R.string.nav_message));
            navigationView.getMenu().findItem(R.id.item_nav_chat).setTitle(titleMessage);
            // The tint is applied to the icon drawable itself with SRC_ATOP, so it replaces the
            // icon's color and keeps its shape.
            navigationView.getMenu().findItem(R.id.item_nav_chat).getIcon().setColorFilter(Color.parseColor("#C8372E"), PorterDuff.Mode.SRC_ATOP);

        } else {

            navigationView.getMenu().findItem(R.id.item_nav_chat).setTitle(getString(R.string.nav_message));
            navigationView.getMenu().findItem(R.id.item_nav_chat).getIcon().setColorFilter(Color.parseColor("#28282d"), PorterDuff.Mode.SRC_ATOP);

        }

    }

    public void updateUserInfo(View headerLayout) {

        // With no logged user, or a user without a person, the header keeps its layout defaults.
        UserModel user = Application.getInstance().getLoggedUser();
        if (user != null && user.getPerson() != null) {
            // Each text field is set only when present; the username is shown with a leading "@".
            if (user.getPerson().username != null) {
                ((TextView) headerLayout.findViewById(R.id.txt_username)).setText("@" + user.getPerson().username);
            }

            if (user.getPerson().name != null) {
                ((TextView) headerLayout.findViewById(R.id.txt_name)).setText(user.getPerson().name);
            }

            ((TextView) headerLayout.findViewById(R.id.txt_user_score)).setText(user.getScore() + " " + Application.getContext().getString(R.string.points));
            // The avatar and cover URLs are passed as they are, even when null, and the loading is
            // left to Application.
            Application.getInstance().configImageProfile(((ImageView) headerLayout.findViewById(R.id.img_user_avatar)), user.getPerson().avatarUrl);
            Application.getInstance().configImageProfile(((ImageView) headerLayout.findViewById(R.id.img_user_cover)), user.getPerson().coverUrl);
        }
    }

    public void uploadVideo(View view){
        startActivity(new Intent(this, MainActivity.class));
    }

    public void startStreaming(View v) {

        // The drawer is closed first so it is not left open when this screen comes back.
        _drawerLayout.closeDrawers();

        final Intent intent = new Intent(this, ChooseDeviceActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_home, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The options menu is rebuilt per activity, so this field points at the menu of the
        // current screen.
        action = menu.findItem(R.id.action);

        // The check uses the activity that ApplicationModel reports as current, not this instance:
        // search is shown on every screen except these six types, which show the action item
        // instead.
        if (!(ApplicationModel.getInstance().getCurrentActivity() instanceof DirectChatActivity) &&
                !(ApplicationModel.getInstance().getCurrentActivity() instanceof TermsDonationActivity) &&
                !(ApplicationModel.getInstance().getCurrentActivity() instanceof DonationActivity) &&
                !(ApplicationModel.getInstance().getCurrentActivity() instanceof PaypalActivity) &&
                !(ApplicationModel.getInstance().getCurrentActivity() instanceof SettingActivity) &&
                !(ApplicationModel.getInstance().getCurrentActivity() instanceof InterestActivity)) {
            searchItem.setVisible(true);
            action.setVisible(false);

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            // getActionView returns null when the item has no action view, and then search is
            // simply left unwired.
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setIconifiedByDefault(true);
                searchView.setOnQueryTextListener(this);
            }
        } else {
            searchItem.setVisible(false);
            action.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // For example, PaypalActivity sets the BACK_WINDOW title, so its back arrow
                // reaches finish() because the current activity is neither of the two donation
                // screens.
                if (_actionBar.getTitle().equals(BACK_WINDOW)) {

                    if ((ApplicationModel.getInstance().getCurrentActivity() instanceof TermsDonationActivity) ||
                            (ApplicationModel.getInstance().getCurrentActivity() instanceof DonationActivity)) {

                        // The donation screens get their own onBackPressed instead of finish, so
                        // they can control their back navigation.
                        manageBackAcvity();

                    } else {
                        finish();
                    }

                } else {

                    _drawerLayout.openDrawer(Gravity.START);
                    // The keyboard is hidden so it does not cover the drawer that was just opened.
                    Dispositivo.hideSoftKeyBoard(_drawerLayout);
                }
                break;
        }

        // Every item, handled or not, still reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private void manageBackAcvity() {

        // Acts on the activity ApplicationModel reports as current, which may differ from this
        // instance.
        ApplicationModel.getInstance().getCurrentActivity().onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        // fecha o drawer para a nova activity ter o foco se necessario
        _drawerLayout.closeDrawers();

        // salva o id do item selecionado
        final int itemId = item.getItemId();

        // Adiciona o posto para processar a tarefa no loop de eventos
        // para evitar lentidao na transicao do drawer
        _handler.post(new Runnable() {

            @Override
            public void run() {

                // prepara a intent de acordo com o item selecionado
                Intent intent = null;
                // intent stays null when the user is already on the target screen; tapping Home on
                // HomeActivity refreshes it instead.
                switch (itemId) {
                    case R.id.item_nav_home:
                        if (!(NavigationActivity.this instanceof HomeActivity)) {
                            intent = new Intent(NavigationActivity.this, HomeActivity.class);
                        } else {
                            ((HomeActivity) NavigationActivity.this).onRefresh();
                        }
                        break;

                    case R.id.item_nav_profile:
                        if (!(NavigationActivity.this instanceof ProfileActivity)) {
                            intent = new Intent(NavigationActivity.this, ProfileActivity.class);
                            intent.putExtra("person_id", Application.getInstance().getLoggedUser().getIdString());
                        } else {

                            // A ProfileActivity showing someone else's profile is replaced with
                            // the logged user's own; if it already shows the logged user's id,
                            // nothing happens.
                            if (!((ProfileActivity) NavigationActivity.this).getPersonId()
                                    .equals(Application.getInstance().getLoggedUser().getIdString())) {
                                intent = new Intent(NavigationActivity.this, ProfileActivity.class);
                                intent.putExtra("person_id", Application.getInstance().getLoggedUser().getIdString());
                            }
                        }
                        break;

                    case R.id.item_nav_ranking:
                        if (!(NavigationActivity.this instanceof RankingActivity)) {
                            intent = new Intent(NavigationActivity.this, RankingActivity.class);
                        }
                        break;

                    case R.id.item_nav_box:
                        // ACTION_VIEW with an http URI hands the page to an external browser, not
                        // to an activity of this app.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://box.app.example/"));
                        break;

                    case R.id.item_nav_settings:
                        if (!(NavigationActivity.this instanceof SettingActivity)) {
                            intent = new Intent(NavigationActivity.this, SettingActivity.class);
                        }
                        break;

                    case R.id.item_nav_chat:
                        // Chat always opens a new DirectChatActivity, even when that screen is
                        // already showing.
                        intent = new Intent(NavigationActivity.this, DirectChatActivity.class);
                        break;

                    case R.id.item_nav_logout:
                        // Logout runs on a new thread and calls finish and startActivity from it;
                        // intent stays null here, so the shared block below is skipped for this
                        // item.
                        final Thread threadLogout = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Application.getInstance().getLoggedUser().logout();

                                finish();
                                Intent intent = new Intent(NavigationActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        });
                        threadLogout.start();
                        break;

                }

                // se for nulo significa que o usuario ja esta na tela correta
                if (intent != null) {

                    // fecha a activity atual
                    if (!(ApplicationModel.getInstance().getCurrentActivity() instanceof HomeActivity)) {
                        // The current activity is finished unless it is HomeActivity, which keeps
                        // Home in the back stack under the screen being opened.
                        finish();
                    }
                    // abre uma nova activity
                    startActivity(intent);
                }
            }
        });

        // Returning false tells NavigationView not to mark the tapped item as selected.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit action, sending the query to
        // the searchable activity configured above.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // No filtering as the user types; false leaves the SearchView to its default handling.
        return false;
    }
}
